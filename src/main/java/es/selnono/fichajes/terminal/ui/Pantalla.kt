package es.selnono.fichajes.terminal.ui

/** Pantallas entre las que navega el terminal. */
enum class Pantalla { INICIO, IDENTIFICAR, ACCION, CAMARA, RESULTADO, PIN, REGISTRO }
