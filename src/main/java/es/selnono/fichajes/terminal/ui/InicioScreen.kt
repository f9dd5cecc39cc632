/*
 * Draws the terminal's home screen as one full-screen column over a diagonal gradient, stacked as
 * a header row, a middle clock-and-button section and a footer row. The middle section takes
 * weight 1f, so it fills whatever height is left and pushes the header to the top and the footer
 * to the bottom. The screen acts on nothing itself: the button and the logo only call the onFichar
 * and onAdmin callbacks, so what happens next is up to the caller.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pantalla de inicio del terminal: cabecera con la empresa, reloj, botón "Fichar" y pie con el
 *  nombre del terminal. Pulsación larga en el logo abre el acceso de admin. */
@Composable
fun InicioScreen(
    empresa: String,
    nombreTerminal: String,
    version: String?,
    onFichar: () -> Unit,
    onAdmin: () -> Unit,
) {
    val reloj = rememberReloj()

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(InicioTop, InicioBottom))),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Cabecera: logo (pulsación larga → admin) + nombre de la empresa a la izquierda.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 26.dp, vertical = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier order matters: clip comes before background, so the white fill gets the
            // rounded corners, and pulsacionLarga is on this 54dp box alone, so only the logo
            // reacts, not the company name beside it.
            Box(
                Modifier
                    .size(54.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .pulsacionLarga(3000L, onAdmin),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first two characters of the company name in upper case, e.g. "abc"
                // gives "AB"; a one-character name shows just that character and an empty name
                // leaves the box blank.
                Text(empresa.take(2).uppercase(), color = primario,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(14.dp))
            Text(empresa, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        // Reloj y acción, centrados.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The hour and date text both come from the reloj value remembered above; setting
            // lineHeight to the 112sp font size keeps the large digits from adding extra space
            // above and below.
            Text(reloj.hora, color = Color.White, fontSize = 112.sp, fontWeight = FontWeight.Light,
                lineHeight = 112.sp)
            Spacer(Modifier.height(8.dp))
            Text(reloj.fecha, color = InicioSec, fontSize = 20.sp)
            Spacer(Modifier.height(30.dp))
            Button(
                onClick = onFichar,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = primario, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 54.dp, vertical = 18.dp),
            ) { Text("Fichar", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
        }

        // Pie: nombre del terminal y, al lado y más tenue, la versión.
        Row(Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top) {
            Text(nombreTerminal, color = InicioPie, fontSize = 13.sp)
            // With a null version both the spacer and the label are skipped, so the terminal name
            // sits centred on its own.
            if (version != null) {
                Spacer(Modifier.width(8.dp))
                // Prefixes "v" to the given string, e.g. "1.4" becomes "v1.4", and the 0.7 alpha
                // draws it fainter than the terminal name.
                Text("v$version", color = InicioPie.copy(alpha = 0.7f), fontSize = 13.sp)
            }
        }
    }
}
