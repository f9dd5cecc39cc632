package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

/**
 * Configuración por terminal: métodos de acceso habilitados y longitud del PIN.
 */
@Serializable
data class ConfigTerminal(
    val biometria: Boolean = true,
    val pin: Boolean = false,
    val pin_longitud: Int = 6
)
