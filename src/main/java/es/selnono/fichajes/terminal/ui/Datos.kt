package es.selnono.fichajes.terminal.ui

import androidx.compose.ui.graphics.Color

/** Fondo, color de acento, icono y etiqueta de una tarjeta. */
private data class Datos(val fondo: List<Color>, val acento: Color, val icono: String, val etiqueta: String)
