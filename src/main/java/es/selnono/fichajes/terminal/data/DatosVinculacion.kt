package es.selnono.fichajes.terminal.data

import kotlinx.serialization.Serializable

/**
 * Datos de vinculación: `{ token, id?, nombre?, sede? }`. Solo `token` es obligatorio.
 */
@Serializable
data class DatosVinculacion(
    val token: String,
    val id: Int = 0,
    val nombre: String? = null,
    val sede: String? = null
)
