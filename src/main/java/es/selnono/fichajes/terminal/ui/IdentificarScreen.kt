/*
 * Builds the kiosk screen where employees identify themselves, either with a code display and 3×4
 * keypad that pass each key to the view model, or with a name search that lists matches and
 * selects one by id. The screen keeps only two pieces of local state: the search text and an
 * interaction counter. The entered code and the error text are read from the view model on each
 * recomposition. Each keypad press or search edit bumps the counter, which restarts the inactivity
 * effect that calls onVolver. Tecla and Sugerencia draw the individual keys and result rows, and
 * Quad carries the four values a key needs.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.selnono.fichajes.terminal.data.Empleado
import kotlinx.coroutines.delay

/** Pantalla de identificación del empleado: teclado de ficha + búsqueda por nombre. */
@Composable
fun IdentificarScreen(vm: KioskViewModel, onVolver: () -> Unit) {
    val reloj = rememberReloj()
    var nombreBusqueda by remember { mutableStateOf("") }
    // Used only as the LaunchedEffect key, so its value matters only in that it changes.
    var interaccion by remember { mutableIntStateOf(0) }

    // Inactividad: volver al inicio si nadie toca durante 45 s.
    LaunchedEffect(interaccion) {
        // A new key value cancels the running coroutine and starts a fresh one, so the wait counts
        // from the last touch and onVolver fires only after a full idle period.
        delay(45_000)
        onVolver()
    }
    // Called by keypad taps and search edits; tapping a search result does not call it, so that
    // tap leaves the timer running.
    fun toco() { interaccion++ }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Barra superior.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(bgCard)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onVolver) { Text("‹ Inicio", color = primario, fontSize = 18.sp) }
            Text(reloj.hora, color = texto, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = borde)

        // Vertical scrolling lets the keypad, search field and result list overflow the screen
        // height without being cut off.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(22.dp))
            Text("Introduce tu número de ficha", color = textoSec, fontSize = 17.sp)
            Spacer(Modifier.height(12.dp))

            // Hueco del código (grande).
            val puntos = if (vm.codigoIntro.length > 4) {
                // Longer than four characters, every character is shown spaced, e.g. "12345"
                // becomes "1 2 3 4 5"; otherwise four slots are padded with dashes, e.g. "12"
                // becomes "1 2 – –".
                vm.codigoIntro.toCharArray().joinToString(" ")
            } else {
                (0 until 4).joinToString(" ") { i -> vm.codigoIntro.getOrNull(i)?.toString() ?: "–" }
            }
            Text(
                puntos,
                color = texto, fontSize = 40.sp, fontWeight = FontWeight.Light,
                letterSpacing = 6.sp,
            )
            // Keeps at least 20 dp of height even when the error text is empty, so the keypad
            // below stays put when a message appears or clears.
            Text(
                vm.errorIdent,
                color = rojo, fontSize = 14.sp,
                modifier = Modifier.heightIn(min = 20.dp).padding(vertical = 4.dp),
            )

            // Teclado 3×4.
            val filas = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "borrar", "0", "ok").chunked(3)
            // chunked(3) splits the twelve labels into four rows of three, leaving "borrar", "0"
            // and "ok" in the last row.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                filas.forEach { fila ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // toco() runs before vm.teclaFicha, so every key, including borrar and ok,
                        // restarts the timer; the view model receives the raw label string.
                        fila.forEach { k -> Tecla(k) { toco(); vm.teclaFicha(k) } }
                    }
                }
            }

            Spacer(Modifier.height(22.dp))
            Text("o busca por tu nombre", color = textoTer, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))

            // Búsqueda por nombre: qué ficha es la mía.
            OutlinedTextField(
                value = nombreBusqueda,
                onValueChange = { nombreBusqueda = it; toco() },
                placeholder = { Text("Escribe tu nombre o apellido") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            // The search runs on every recomposition, and the when below decides whether its
            // results are shown.
            val resultados = vm.buscarPorNombre(nombreBusqueda)
            when {
                // The length is checked after trimming, e.g. " a " trims to "a" with length 1, so
                // neither "Sin coincidencias" nor a list is drawn.
                nombreBusqueda.trim().length < 2 -> {}
                resultados.isEmpty() -> Text(
                    "Sin coincidencias", color = textoTer, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                )
                else -> Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
                ) {
                    // Each match becomes a tappable card that hands e.id to vm.seleccionar.
                    resultados.forEach { e -> Sugerencia(e) { vm.seleccionar(e.id) } }
                }
            }
            Spacer(Modifier.height(34.dp))
        }
    }
}

/** Tecla 92×72; «ok» verde, «borrar» neutra, numéricas con borde. */
@Composable
private fun Tecla(pulsacion: String, alClicar: () -> Unit) {
    // Destructuring relies on Quad being a data class whose components are ordered label,
    // background, text colour, border. Digits fall to the else branch and display their own label.
    val (etiqueta, fondo, textoColor, bordeColor) = when (pulsacion) {
        "ok" -> Quad("✓", verde, Color.White, verde)
        "borrar" -> Quad("⌫", Color(0xFFF1F5F9), texto, borde)
        else -> Quad(pulsacion, bgCard, texto, borde)
    }
    // Passing onClick to Surface makes the whole 92×72 dp key the touch target.
    Surface(
        onClick = alClicar,
        modifier = Modifier.size(width = 92.dp, height = 72.dp),
        shape = RoundedCornerShape(16.dp),
        color = fondo,
        border = BorderStroke(1.dp, bordeColor),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(etiqueta, color = textoColor, fontSize = 26.sp)
        }
    }
}

/**
 * Draws one search match as a full-width clickable card, with a circular badge showing e.inicial
 * followed by e.nombreCompleto.
 */
@Composable
private fun Sugerencia(e: Empleado, alClicar: () -> Unit) {
    Surface(
        onClick = alClicar,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bgCard,
        border = BorderStroke(1.dp, borde),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(primarioSuave),
                contentAlignment = Alignment.Center,
            ) { Text(e.inicial, color = primario, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.width(12.dp))
            Text(e.nombreCompleto, color = texto, fontSize = 16.sp)
        }
    }
}

/**
 * Lets the when in Tecla return the four per-key values together and have them destructured in a
 * single declaration.
 */
private data class Quad(val etiqueta: String, val fondo: Color, val colorTexto: Color, val colorBorde: Color)
