/*
 * Shows a dimmed full-screen overlay that puts the terminal's admin options behind a four-digit
 * PIN typed on an on-screen keypad. AdminOverlay keeps the typed PIN, a status message and an
 * authorized flag in remembered state. Every key press goes through the local pulsar function, and
 * once four digits are in, the PIN is checked with the view model's comprobarPinAdmin in a
 * coroutine. A true result swaps the keypad for a menu wired to the caller's callbacks, while a
 * false one clears the PIN. TeclaAdmin and OpcionAdmin draw the keypad buttons and the menu rows.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Overlay de administración: pide el PIN del terminal y, si es correcto, muestra las opciones.
 */
@Composable
fun AdminOverlay(
    vm: KioskViewModel,
    onRegistrar: () -> Unit,
    onReset: () -> Unit,
    onCerrar: () -> Unit,
) {
    // Holds at most four characters, because pulsar only appends while the length is below 4.
    var pin by remember { mutableStateOf("") }
    // Doubles as the status line: "Validando..." while a check runs, drawn in textoSec, and any
    // other text, such as "PIN incorrecto", drawn in rojo.
    var error by remember { mutableStateOf("") }
    // Only ever set to true here, so once the PIN is accepted the menu stays up for as long as
    // this composable remains in composition.
    var autorizado by remember { mutableStateOf(false) }
    // Scope is bound to this composable, so a pending PIN check is cancelled if the overlay leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Dimmed backdrop over the whole screen, with the dialog card centered on it.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x66000000)),
        contentAlignment = Alignment.Center,
    ) {
        // Card takes 90% of the available width but never more than 340dp.
        Surface(
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(0.9f),
            shape = RoundedCornerShape(16.dp), color = bgCard,
            border = BorderStroke(1.dp, borde),
        ) {
            Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {

                if (!autorizado) {
                    Text("PIN Administrador", color = texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Introduce el PIN de acceso", color = textoTer, fontSize = 12.sp)
                    Spacer(Modifier.height(14.dp))
                    // One slot per PIN digit, with a dot for each digit typed and an underscore
                    // for the rest; for example, pin "12" renders as two dots then two
                    // underscores, joined by double spaces.
                    Text((0 until 4).joinToString("  ") { if (it < pin.length) "\u25CF" else "_" },
                        color = texto, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // The minimum height keeps the line's space reserved when error is empty, so
                    // the keypad below does not shift.
                    Text(error, modifier = Modifier.heightIn(min = 20.dp).padding(vertical = 6.dp),
                        color = if (error == "Validando...") textoSec else rojo, fontSize = 13.sp)

                    // "esc" closes the overlay and returns before any validation, "del" removes
                    // the last digit, and every other key is appended.
                    fun pulsar(t: String) {
                        // A full PIN is being checked, so a further digit is ignored.
                        if (pin.length == 4 && t.all(Char::isDigit)) return
                        // Any other key press clears the previous message, so "PIN incorrecto"
                        // stays only until the next key.
                        error = ""
                        when (t) {
                            "esc" -> { onCerrar(); return }
                            "del" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                            else -> if (pin.length < 4) pin += t
                        }
                        // Any press that leaves four digits starts validation; the early return
                        // above stops further digit presses from launching more checks.
                        if (pin.length == 4) {
                            error = "Validando..."
                            scope.launch {
                                // Runs inside the coroutine; on failure pin is emptied so entry
                                // starts over from the first digit.
                                val ok = vm.comprobarPinAdmin(pin)
                                if (ok) { autorizado = true; error = "" }
                                else { error = "PIN incorrecto"; pin = "" }
                            }
                        }
                    }
                    // Listed in reading order; chunked(3) below turns them into four rows of
                    // three, with ESC and DEL on either side of 0.
                    val teclas = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "esc", "0", "del")
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        for (fila in teclas.chunked(3)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                for (t in fila) TeclaAdmin(t) { pulsar(t) }
                            }
                        }
                    }
                } else {
                    Text("Administración", color = texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Opciones del terminal", color = textoTer, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    OpcionAdmin("Registrar cara", onRegistrar)
                    Spacer(Modifier.height(6.dp))
                    OpcionAdmin("Reset terminal", onReset)
                    Spacer(Modifier.height(10.dp))
                    // Uses the same onCerrar callback as the ESC key.
                    Surface(onClick = onCerrar, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
                        color = bgCard, border = BorderStroke(1.dp, borde)) {
                        Text("Cerrar", modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth(),
                            color = textoSec, fontSize = 14.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

@Composable
private fun TeclaAdmin(t: String, onClick: () -> Unit) {
    // Keys with more than one character are the control keys, which also get smaller, dimmer text
    // below.
    val label = when (t) { "esc" -> "ESC"; "del" -> "DEL"; else -> t }
    Surface(onClick = onClick, modifier = Modifier.size(72.dp, 52.dp),
        shape = RoundedCornerShape(8.dp), color = bgCard, border = BorderStroke(1.dp, borde)) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, color = if (t.length > 1) textoTer else texto, fontSize = if (t.length > 1) 14.sp else 20.sp)
        }
    }
}

@Composable
private fun OpcionAdmin(label: String, onClick: () -> Unit) {
    // Menu rows are filled with bg instead of the card's bgCard, so they stand apart from the
    // card.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
        color = bg, border = BorderStroke(1.dp, borde)) {
        Text(label, modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            color = texto, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
