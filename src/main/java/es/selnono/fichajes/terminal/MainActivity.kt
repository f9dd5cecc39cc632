/*
 * Shows either the kiosk or the setup screen and switches between them through one remembered
 * string state.
 */
package es.selnono.fichajes.terminal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import es.selnono.fichajes.terminal.ui.FichajesTheme
import es.selnono.fichajes.terminal.ui.Kiosk
import es.selnono.fichajes.terminal.ui.SetupScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FichajesTheme {
                // The first screen follows Prefs.vinculado, so Prefs must already be initialised.
                // Plain remember is lost when the activity is recreated, and the screen is then
                // chosen from Prefs again.
                var state by remember { mutableStateOf(if (Prefs.vinculado) "kiosk" else "setup") }
                if (state == "kiosk")
                    // The kiosk's callback sends the user back to setup.
                    Kiosk { state = "setup" }
                else
                    SetupScreen(
                        onVinculado = { state = "kiosk" },
                        onCancel = if (Prefs.vinculado) ({ state = "kiosk" }) else null,
                    )
            }
        }
    }
}
