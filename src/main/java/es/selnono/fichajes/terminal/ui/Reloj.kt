/*
 * Composable clock that keeps the current time in remembered state, refreshes it every second from
 * a coroutine and returns it formatted as hour-minute plus a Spanish long date.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val ES = Locale("es", "ES")
private val HHMM = DateTimeFormatter.ofPattern("HH:mm", ES)
private val FECHA = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", ES)

/** Reloj en vivo: devuelve la hora ("HH:mm") y la fecha en español, que se actualiza solo cada segundo. */
@Composable
fun rememberReloj(): HoraFecha {
    val ahora = remember { mutableStateOf(LocalDateTime.now()) }
    // The Unit key starts this loop only once, and leaving composition cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            ahora.value = LocalDateTime.now()
            delay(1_000)
        }
    }
    // Spanish day names come out lowercase, so "lunes, 3 de marzo" becomes "Lunes, 3 de marzo".
    val fecha = ahora.value.format(FECHA).replaceFirstChar { it.uppercase() }
    return HoraFecha(ahora.value.format(HHMM), fecha)
}
