/*
 * Four fully opaque ARGB colour constants at top level, usable by any screen in the package.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.ui.graphics.Color

// Pantalla de inicio: degradado oscuro con texto claro.
val InicioTop = Color(0xFF1E3A8A)
val InicioBottom = Color(0xFF0F172A)
val InicioSec = Color(0xFFCBD5E1)
val InicioPie = Color(0xFF94A3B8)
