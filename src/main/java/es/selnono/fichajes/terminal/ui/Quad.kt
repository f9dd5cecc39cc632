package es.selnono.fichajes.terminal.ui

import androidx.compose.ui.graphics.Color

/** Agrupa un texto y tres colores. */
private data class Quad(
    val a: String,
    val b: Color,
    val c: Color,
    val d: Color,
)
