package es.selnono.fichajes.terminal.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Dispara [accion] tras mantener pulsado [ms] ms SIN levantar el dedo (contacto continuo).
 * Si se levanta el dedo o se cancela el gesto antes de los [ms], no se ejecuta.
 */
fun Modifier.pulsacionLarga(ms: Long, accion: () -> Unit): Modifier = composed {
    val gesto: suspend PointerInputScope.() -> Unit = remember(ms, accion) {
        {
            awaitEachGesture {
                // With requireUnconsumed false, a press already consumed by another handler still
                // starts the hold timer.
                awaitFirstDown(requireUnconsumed = false)
                // Si se levanta/cancela antes de [ms], el bloque termina antes y devuelve
                // false → sin acción; el timeout solo expira (null) si el dedo siguió abajo.
                val completada = withTimeoutOrNull(ms) { waitForUpOrCancellation(); false }
                // The action fires at most once per press. awaitEachGesture waits for every
                // pointer to lift before it watches for a new press, so a longer hold does not
                // repeat it.
                if (completada == null) accion()
            }
        }
    }
    pointerInput(Unit, gesto)
}
