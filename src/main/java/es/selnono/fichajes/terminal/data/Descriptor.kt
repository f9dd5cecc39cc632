/*
 * Serializable record of an id, name parts and an optional descriptor that is null when absent.
 */
package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class Descriptor(
    val id: Int,
    val nombre: String = "",
    val apellidos: String = "",
    val descriptor: String? = null,
)
