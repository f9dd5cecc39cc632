package es.selnono.fichajes.terminal.ui

/** Un frame del reloj: hora y fecha juntas, como texto. */
data class HoraFecha(val hora: String, val fecha: String)
