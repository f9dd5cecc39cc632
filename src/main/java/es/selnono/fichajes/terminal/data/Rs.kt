package es.selnono.fichajes.terminal.data

/** Resultado genérico al hablar con el backend. */
sealed class Rs<out T> {
    data class Ok<T>(val datos: T, val mensaje: String? = null) : Rs<T>()
    /**
     * Errors are Rs<Nothing>, so covariance lets them stand for any Rs<T>.
     */
    data class ErrorServidor(val mensaje: String) : Rs<Nothing>()
    data class ErrorRed(val causa: String) : Rs<Nothing>()
}
