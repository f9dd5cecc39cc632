/*
 * Shows the clock-in and clock-out screen for one employee: a back button, the employee's initial
 * in a circle, their full name, a face-registration status line and two large action buttons. The
 * screen keeps no state of its own. Everything it shows comes from its parameters, and each tap is
 * passed to the caller through onVolver, onEntrada or onSalida. AccionScreen builds the layout and
 * uses BotonAccion for both action buttons, which look the same except for their icon, label,
 * colour and enabled flag.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import es.selnono.fichajes.terminal.data.Empleado

/**
 * The two flags work separately, so both buttons can be disabled at once, leaving only the back
 * button usable.
 */
@Composable
fun AccionScreen(
    emp: Empleado, tieneCara: Boolean, entradaRealizada: Boolean, salidaRealizada: Boolean,
    onEntrada: () -> Unit, onSalida: () -> Unit, onVolver: () -> Unit,
) {
    // The back button sits at the top-left corner of the Box, apart from the Column, so the
    // centred content does not move it.
    Box(Modifier.fillMaxSize().background(bg)) {
        // Passing onClick to Surface makes the whole rounded card respond to taps, not just the
        // arrow text.
        Surface(
            onClick = onVolver,
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
            shape = RoundedCornerShape(8.dp),
            color = bgCard,
            border = BorderStroke(1.dp, borde),
        ) {
            Text(
                "←",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = textoSec, fontSize = 16.sp,
            )
        }

        Column(
            Modifier.fillMaxSize().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The clip comes before background, so the fill is drawn as a circle. The border gets
            // CircleShape as well, so it follows the same outline.
            Box(
                Modifier.size(88.dp).clip(CircleShape)
                    .background(primarioSuave).border(3.dp, borde, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(emp.inicial, color = primario, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            Text(emp.nombreCompleto, color = texto, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot and the text next to it both depend on tieneCara: green with a neutral
                // message when a face is registered, grey with a bold red warning when none is.
                Box(Modifier.size(6.dp).clip(CircleShape)
                    .background(if (tieneCara) verde else textoTer))
                Spacer(Modifier.width(6.dp))
                if (tieneCara) {
                    Text("Verificación facial activa", color = textoTer, fontSize = 13.sp)
                } else {
                    Text("Sin cara registrada", color = rojo, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(36.dp))

            // The row fills the available width up to 440dp. With weight(1f) on both buttons they
            // share what is left after the 16dp gap equally, for example (440 − 16) / 2 = 212dp
            // each at the cap.
            Row(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button turns off once its action is marked done. Entrada and salida are
                // handled independently.
                BotonAccion(
                    icono = "↓", texto = "ENTRADA",
                    color = verde,
                    enabled = !entradaRealizada,
                    modifier = Modifier.weight(1f),
                    onClick = onEntrada,
                )
                BotonAccion(
                    icono = "↑", texto = "SALIDA",
                    color = rojo,
                    enabled = !salidaRealizada,
                    modifier = Modifier.weight(1f),
                    onClick = onSalida,
                )
            }
        }
    }
}

@Composable
private fun BotonAccion(
    icono: String, texto: String, color: Color, enabled: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    // When disabled, the button keeps its own colour at 30% alpha instead of a neutral grey, so a
    // completed action still shows its colour, only faded. The 28dp vertical padding makes each
    // button tall.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = Color.White,
            disabledContainerColor = color.copy(alpha = 0.30f),
            disabledContentColor = Color.White.copy(alpha = 0.60f),
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 28.dp),
    ) {
        // The icon and label are stacked and centred, so both buttons line up when given the same
        // width.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(icono, fontSize = 28.sp)
            Spacer(Modifier.height(4.dp))
            Text(texto, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}
