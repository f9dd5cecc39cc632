/*
 * Defines the kiosk palette as top-level opaque ARGB colours and wraps content in a Material 3
 * theme built from them. Only five colours feed lightColorScheme, which fills the other roles with
 * its defaults. The remaining colours are not in the scheme, so screens must name them directly,
 * as CamaraScreen does with borde, texto, textoSec and primario.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta de las pantallas del kiosco (fondo claro, texto oscuro).
val bg = Color(0xFFF8FAFC)
val bgCard = Color(0xFFFFFFFF)
val borde = Color(0xFFE2E8F0)
val texto = Color(0xFF0F172A)
val textoSec = Color(0xFF475569)
val textoTer = Color(0xFF64748B)
val primario = Color(0xFF2563EB)
val primarioSuave = Color(0xFFDBEAFE)
val secundario = Color(0xFF1E40AF)
val verde = Color(0xFF15803D)
val verdeBg = Color(0xFFF0FDF4)
val rojo = Color(0xFFB91C1C)
val rojoBg = Color(0xFFFEF2F2)
val rojoBorde = Color(0xFFFECACA)
val ambar = Color(0xFFB45309)

/** Tema Material de la app con la paleta del kiosco. */
@Composable
fun FichajesTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = primario, secondary = secundario, background = bg, surface = bgCard, error = rojo,
    ),
    content = content,
)
