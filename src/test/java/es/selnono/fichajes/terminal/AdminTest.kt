/*
 * Drives the admin panel through the compose rule: a long press on the "SE" logo, the admin PIN
 * pad, and then the panel's register-face and reset actions. Every test starts from a terminal
 * linked by abrirEnlazado.
 */
package es.selnono.fichajes.terminal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Jobs 9 to 11: the admin panel behind a long press on the logo. */
class AdminTest : KioskoBase() {
    /**
     * Presses, advances the compose main clock by ms, and releases. The hold length is virtual
     * time, not real waiting: 1 000 ms does not open the PIN pad, while 3 100 ms does.
     */
    private fun mantenerLogo(ms: Long) {
        esperar("SE").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
        compose.onNodeWithText("SE").performTouchInput { up() }
    }

    /**
     * Shared setup for tests that begin inside the panel. The admin PIN 2468 is accepted here,
     * while 1111 is rejected in the first test.
     */
    private fun entrar() {
        abrirEnlazado()
        mantenerLogo(3_100)
        esperar("PIN Administrador")
        pulsar("2", "4", "6", "8")
        esperar("Reset terminal")
    }

    @Test
    fun pulsacionLargaYPinDeAdministrador() {
        abrirEnlazado()
        mantenerLogo(1_000)
        compose.onNodeWithText("PIN Administrador").assertDoesNotExist()
        mantenerLogo(3_100)
        esperar("PIN Administrador")
        pulsar("1", "1", "1", "1")
        esperar("PIN incorrecto")
        pulsar("2", "4", "6", "8")
        esperar("Registrar cara")
        esperar("Reset terminal")
        pulsar("Cerrar")
        compose.onNodeWithText("Administración").assertDoesNotExist()
        esperar("Fichar")
    }

    @Test
    fun registrarCara() {
        entrar()
        pulsar("Registrar cara")
        esperar("Elige empleado y pulsa Capturar")
        pulsar("López García, Ana")
        esperar("Sánchez Vidal, Carmen")
        pulsar("Martín Ruiz, Bruno")
        esperar("Martín Ruiz, Bruno")
        pulsar("Capturar cara")
        // The capture answers with a message that begins with this text, so it is matched as a
        // substring.
        esperar("El motor facial", subcadena = true)
        pulsar("Volver")
        esperar("Fichar")
    }

    @Test
    fun resetTerminal() {
        entrar()
        // After a reset, token and sede are null but the server address is kept and prefilled, and
        // the setup screen offers no Cancelar.
        pulsar("Reset terminal")
        esperar("Configurar este terminal")
        esperar(servidor.direccion)
        compose.onNodeWithText("Cancelar").assertDoesNotExist()
        assertNull(Prefs.token)
        assertNull(Prefs.sede)
        assertEquals(servidor.direccion, Prefs.servidor)
    }
}
