/*
 * Holds one serializable phone string, which decodes as empty when the field is absent.
 */
package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

@Serializable
data class TelefonoEmergencia(val telefono: String = "")
