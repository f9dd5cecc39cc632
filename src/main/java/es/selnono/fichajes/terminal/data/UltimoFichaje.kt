/*
 * Holds one serializable nullable tipo string, which decodes as null when the field is absent.
 */
package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class UltimoFichaje(val tipo: String? = null)
