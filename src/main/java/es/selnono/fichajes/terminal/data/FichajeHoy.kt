/*
 * Models one clock-in already recorded today; defaults let JSON without these keys still decode.
 */
package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

/** Un fichaje ya registrado hoy. */
@Serializable
data class FichajeHoy(
    val hora: String? = null,
    val tipo: String? = null,
    val nombre: String = "",
    val apellidos: String = "",
) {
    /**
     * Trimming drops the joining space when a part is blank, e.g. "Ana" and "" give "Ana".
     */
    val clave: String get() = "$nombre $apellidos".trim()
}
