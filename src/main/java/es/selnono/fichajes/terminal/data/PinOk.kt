package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

/** Respuesta cuando el PIN es válido. */
@Serializable
data class PinOk(
    val tipo: String = "",
    val hora: String = "",
)
