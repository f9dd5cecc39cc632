/*
 * Serializable employee record whose derived name values are recomputed on each read.
 */
package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class Empleado(
    val id: Int,
    val nombre: String = "",
    val apellidos: String = "",
    val codigo_zk: String? = null,
    val departamento: String? = null,
) {
    /**
     * Trim drops the joining space when either part is empty.
     */
    val nombreCompleto: String get() = "$nombre $apellidos".trim()
    /**
     * An empty part adds nothing, so nombre "ana" with empty apellidos gives "A".
     */
    val inicial: String get() = "${nombre.firstOrNull() ?: ""}${apellidos.firstOrNull() ?: ""}".uppercase()
}
