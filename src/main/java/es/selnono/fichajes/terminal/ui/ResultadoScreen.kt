/*
 * Shows a full-screen result card for one clock-in event. It picks a background gradient, accent
 * colour, symbol and label from the TipoResultado value, then stacks symbol, name, label, time and
 * a shrinking bar in a centred column. The private Datos holder carries the four per-type values
 * into that layout. A progress value starts at 1, animates to 0 once when the composable enters
 * composition, and sets the width of the inner bar.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ResultadoScreen(tipo: TipoResultado, nombre: String, hora: String) {
    // Destructuring follows the field order of Datos (fondo, acento, icono, titulo). icono and
    // titulo are both String, so reordering them in Datos would swap them with no compile error.
    val (fondo, acento, icono, titulo) = when (tipo) {
        // ENTRADA and SALIDA both use the "✓" symbol, so only the colours and the label tell them
        // apart; ERROR uses "!".
        TipoResultado.ENTRADA -> Datos(listOf(verdeBg, Color(0xFFD1FAE5)), verde, "✓", "entrada")
        TipoResultado.SALIDA  -> Datos(listOf(rojoBg,  rojoBorde), rojo,  "✓", "salida")
        TipoResultado.ERROR   -> Datos(listOf(Color(0xFFFFFBEB), Color(0xFFFEF3C7)), ambar, "!", "error")
    }

    // Barra que se vacía en 3,5 s
    val progress = remember { Animatable(1f) }
    // Keyed on Unit, so the animation runs once per entry into composition and is not restarted
    // when tipo, nombre or hora change; remember keeps the same Animatable across recompositions.
    LaunchedEffect(Unit) {
        // tween keeps its default easing here, so the bar does not shrink at a constant rate over
        // the 3500 ms.
        progress.animateTo(0f, tween(durationMillis = 3500))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(fondo)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Icono grande
            Text(icono, color = acento, fontSize = 72.sp)

            Spacer(Modifier.height(12.dp))

            // Nombre
            Text(nombre, color = texto, fontSize = 24.sp, fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(8.dp))

            // Tipo de fichaje en color de acento
            Text(
                titulo.uppercase(),
                color = acento,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp
            )

            Spacer(Modifier.height(8.dp))

            // Hora
            Text(hora, color = texto, fontSize = 52.sp, fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(20.dp))

            // Barra de progreso debajo
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x14000000)),
                contentAlignment = Alignment.TopStart
            ) {
                // fillMaxWidth takes progress.value as a fraction of the 200 dp track: at 0.5 the
                // fill is 100 dp wide, and at 0 only the grey track remains.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.value)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(acento)
                )
            }
        }
    }
}

/**
 * Holds the four values that vary by result type; each branch above gives fondo two colours, which
 * the outer Box turns into a linear gradient.
 */
private data class Datos(val fondo: List<Color>, val acento: Color, val icono: String, val titulo: String)
