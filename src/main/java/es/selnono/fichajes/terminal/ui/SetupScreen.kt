/*
 * Links this terminal to a server through a form with two fields: a server address and a numeric
 * activation code. Pressing the button calls Api.vincular on a coroutine from the composition's
 * scope. While the request runs, cargando disables both buttons and shows a spinner; error holds
 * the message from the last failure. Only on Rs.Ok are the normalized URL and the returned token,
 * terminal name and sede written to Prefs, after which onVinculado runs. formatoCodigo reformats
 * the code on every change, so codigo holds at most 12 digits grouped by hyphens.
 */
package es.selnono.fichajes.terminal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import es.selnono.fichajes.terminal.Prefs
import es.selnono.fichajes.terminal.data.Api
import es.selnono.fichajes.terminal.data.Rs
import kotlinx.coroutines.launch

/**
 * Vinculación del terminal: dirección del servidor (nodo) + código de activación
 * emitido por el panel. El código solo se guarda en memoria; en Prefs se guardan
 * el servidor, el token, el nombre del terminal y la sede.
 */
@Composable
fun SetupScreen(onVinculado: () -> Unit, onCancel: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    // Starts from the stored server, so re-linking edits the previous address; remember keeps
    // these values across recompositions.
    var servidor by remember { mutableStateOf(Prefs.servidor) }
    var codigo by remember { mutableStateOf("") }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Configurar este terminal", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "Indica la dirección del servidor (el nodo) y el código de activación que te " +
                "da el panel en Sede → Terminales.",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = servidor,
            onValueChange = { servidor = it.trim() },
            label = { Text("Dirección del servidor") },
            placeholder = { Text("nodo.example") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            supportingText = { Text("https:// se añade solo si no lo pones") },
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = codigo,
            onValueChange = { codigo = formatoCodigo(it) },
            label = { Text("Código de activación") },
            placeholder = { Text("1234-5678-9012") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            supportingText = { Text("Lo encuentras en Sede → Terminales del panel") },
        )

        if (error != null) {
            Spacer(Modifier.height(12.dp))
            // The !! is needed because a delegated var cannot be smart-cast; the check above
            // covers this composition.
            Text(error!!, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(24.dp))

        Button(
            onClick = {
                error = null
                cargando = true
                val url = if (servidor.startsWith("http://") || servidor.startsWith("https://")) servidor else "https://$servidor"
                scope.launch {
                    // The code is sent hyphenated, exactly as the field shows it.
                    when (val rs = Api.vincular(url, codigo)) {
                        is Rs.Ok -> {
                            // Prefs are written before onVinculado, so the callback already sees
                            // the new server, token, name and sede.
                            Prefs.servidor = url
                            Prefs.token = rs.datos.token
                            Prefs.nombreTerminal = rs.datos.nombre
                            Prefs.sede = rs.datos.sede
                            cargando = false
                            onVinculado()
                        }
                        is Rs.ErrorServidor -> { error = rs.mensaje; cargando = false }
                        is Rs.ErrorRed -> { error = "No se pudo contactar con el servidor"; cargando = false }
                    }
                }
            },
            enabled = !cargando && codigo.filter { it.isDigit() }.length >= 8 && servidor.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            if (cargando) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // The label depends on whether Prefs already records a link when this composes.
                Text(if (Prefs.vinculado) "Guardar y re-enlazar" else "Enlazar")
            }
        }
        if (onCancel != null) {
            // Shown only when the caller passes onCancel, and locked during a request so the user
            // cannot leave mid-link.
            TextButton(onClick = onCancel, enabled = !cargando) { Text("Cancelar") }
        }
    }
}

/** Mientras se escribe: solo dígitos, agrupados de 4 en 4 (1234-5678-9012). */
fun formatoCodigo(texto: String): String {
    // Example: "12a34567890123" keeps "1234567890123", and take(12) trims it to "123456789012",
    // which becomes "1234-5678-9012"; empty input gives "".
    val digitos = texto.filter { it.isDigit() }.take(12)
    return digitos.chunked(4).joinToString("-")
}
