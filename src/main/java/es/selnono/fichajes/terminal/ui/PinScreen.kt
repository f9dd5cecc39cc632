/*
 * Shows a four-digit PIN keypad for when verification is unavailable, and tells the user to call
 * the administrator, showing a phone number when one is given. PinScreen keeps the typed digits
 * and a status message in remembered state. Each keypad press goes through a local handler that
 * edits that state. A fourth digit triggers onValidar, whose callback writes the result message
 * and empties the PIN. TeclaPin draws one key and maps its internal token to a label and colour.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PinScreen(
    empleadoAccion: String,
    telefono: String,
    onValidar: (pin: String, onResultado: (String) -> Unit) -> Unit,
    onCancelar: () -> Unit,
) {
    // Holds zero to four digit characters; remember keeps it across recompositions but not once
    // the screen leaves composition.
    var pin by remember { mutableStateOf("") }
    // Is empty, the validation-in-progress literal, or whatever text onValidar's callback returns.
    var mensaje by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("PIN", color = textoSec, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("Verificación no disponible", color = texto, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Llama al administrador para obtener un PIN temporal", color = textoSec, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // A blank or whitespace-only telefono swaps the number for generic contact text in a
        // smaller 14sp font.
        Text(
            text = if (telefono.isNotBlank()) "Tel: $telefono" else "Contacta con el administrador",
            color = primario,
            fontSize = if (telefono.isNotBlank()) 22.sp else 14.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(16.dp))
        Text(empleadoAccion, color = textoSec, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(14.dp))

        Surface(
            modifier = Modifier.width(180.dp),
            shape = RoundedCornerShape(12.dp),
            color = bgCard,
            border = BorderStroke(2.dp, borde),
        ) {
            // Builds four slots from the PIN length, so with pin "12" the text is "●   ●   _   _";
            // digits themselves are never shown.
            Text(
                text = (0 until 4).joinToString("   ") { if (it < pin.length) "●" else "_" },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
                color = texto,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        // The colour is chosen by comparing against the exact literal set when validation starts,
        // so both strings must change together; every other message, including success text, is
        // drawn in rojo.
        Text(
            text = mensaje,
            modifier = Modifier
                .heightIn(min = 20.dp)
                .padding(vertical = 8.dp),
            color = if (mensaje == "Validando...") textoSec else rojo,
            fontSize = 13.sp,
        )

        // chunked(3) turns these twelve tokens into four rows: 1 2 3, 4 5 6, 7 8 9, del 0 x.
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "del", "0", "x")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            keys.chunked(3).forEach { fila ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // pulsar is redefined for each key and captures its tecla; pin and mensaje are
                    // delegated state, so it reads their current values at click time.
                    fila.forEach { tecla ->
                        fun pulsar() {
                            // A full PIN is being validated, so a further digit is ignored.
                            if (pin.length == 4 && tecla.all(Char::isDigit)) return
                            // Any other key press clears the previous message, including the
                            // result of the last validation.
                            mensaje = ""
                            when (tecla) {
                                "del" -> if (pin.isNotEmpty()) pin = pin.dropLast(1)
                                "x" -> {
                                    // The early return skips the length check below, so cancelling
                                    // never starts a validation.
                                    onCancelar()
                                    return
                                }
                                else -> if (pin.length < 4) pin += tecla
                            }
                            // A complete PIN is sent for validation; the result message resets the entry
                            if (pin.length == 4) {
                                mensaje = "Validando..."
                                // The callback clears pin, so the next entry starts empty while
                                // the result message stays until the next press. If the callback
                                // is never invoked, pin stays at four and only DEL or X have any
                                // effect.
                                onValidar(pin) { res ->
                                    mensaje = res
                                    pin = ""
                                }
                            }
                        }
                        TeclaPin(tecla) { pulsar() }
                    }
                }
            }
        }
    }
}

@Composable
private fun TeclaPin(tecla: String, onClick: () -> Unit) {
    // Fixed at 84 by 60 dp, so each three-key row is 268 dp wide once the 8 dp gaps are added.
    Surface(onClick = onClick, modifier = Modifier.size(84.dp, 60.dp), shape = RoundedCornerShape(10.dp), color = bgCard, border = BorderStroke(1.dp, borde)) {
        Box(contentAlignment = Alignment.Center) {
            // Tokens are mapped to display labels here, so the text the user sees can change
            // without touching the token checks in pulsar. Only "del" is longer than one character
            // and gets 16sp; "x" stays at 22sp.
            Text(
                text = when (tecla) {
                    "del" -> "DEL"
                    "x" -> "X"
                    else -> tecla
                },
                color = when (tecla) {
                    "del" -> textoSec
                    "x" -> rojo
                    else -> texto
                },
                fontSize = if (tecla.length > 1) 16.sp else 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
