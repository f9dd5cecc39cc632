package es.selnono.fichajes.terminal.ui

/** Qué muestra la pantalla de resultado: fichaje de entrada, de salida o un error. */
enum class TipoResultado { ENTRADA, SALIDA, ERROR }
