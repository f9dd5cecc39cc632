/*
 * End-to-end tests of the kiosk flow from the start screen. They cover identifying an employee by
 * number or by name, blocking a repeat of the last punch, the face step with its PIN fallback, and
 * the errors the server must record. Each test starts from a linked terminal, drives the UI by
 * visible text through the KioskoBase helpers, and checks both the screen and the punches or
 * errors the server received.
 */
package es.selnono.fichajes.terminal

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import es.selnono.fichajes.terminal.data.Api
import es.selnono.fichajes.terminal.data.Rs
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.servidor.ServidorNodo.ErrorFichaje

/** Jobs 2 to 8: from the start screen to the punch, against the server replacement. */
class KioskTest : KioskoBase() {
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Opens the number pad and types ficha one digit at a time. An empty string only opens it,
     * which identificaPorNombre uses to reach the name search.
     */
    private fun elegir(ficha: String) {
        esperar("Fichar"); pulsar("Fichar")
        esperar("Introduce tu número de ficha")
        ficha.forEach { pulsar(it.toString()) }
    }

    @Test
    fun inicioMuestraSedeRelojYCargaDatos() {
        abrirEnlazado()
        esperar("Selnono Sede Centro")
        esperar("Terminal Recepción")
        val ahora = LocalDateTime.now()
        esperar(ahora.format(hhmm))
        // The pattern gives lower-case names in Spanish, for example "lunes, 3 de marzo", so
        // replaceFirstChar capitalises the first letter to match the screen.
        esperar(ahora.format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", Locale("es", "ES")))
            .replaceFirstChar { it.uppercase() })
        // abrirEnlazado waits only for empleados, so the emergency phone is awaited separately.
        hasta { vm().telefonoEmergencia.isNotEmpty() }
        assertEquals(3, vm().empleados.size)
        assertTrue(vm().tieneCara(1) && !vm().tieneCara(3))
        assertEquals("600 123 456", vm().telefonoEmergencia)
    }

    @Test
    fun identificaPorNumeroDeFicha() {
        abrirEnlazado()
        elegir("9999999")
        // Seven nines are typed but six are shown, spaced, so the field keeps six digits. ⌫ then
        // removes one.
        esperar("9 9 9 9 9 9")
        pulsar("⌫")
        esperar("9 9 9 9 9")
        pulsar("✓")
        esperar("Número de ficha no encontrado")
        // 45 s sin tocar: vuelta al inicio.
        compose.mainClock.advanceTimeBy(46_000)
        esperar("Fichar")
        // 1001 resolves to employee 1, whose next punch is offered as ENTRADA.
        elegir("1001")
        esperar("Ana López García")
        esperar("ENTRADA")
    }

    @Test
    fun identificaPorNombre() {
        abrirEnlazado()
        elegir("")
        // The search field is the node with a set-text action. "zz" matches nobody, while the
        // lower-case "mart" matches a surname written with a capital M.
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        esperar("Sin coincidencias")
        compose.onNode(hasSetTextAction()).performTextReplacement("mart")
        esperar("Bruno Martín Ruiz")
        pulsar("Bruno Martín Ruiz")
        esperar("SALIDA")
        esperar("Verificación facial activa")
    }

    @Test
    fun accionBloqueaElUltimoFichajeYVuelve() {
        abrirEnlazado()
        // A previous entrada for employee 1 goes straight through Api, so the screen must disable
        // ENTRADA and leave only SALIDA enabled.
        runBlocking { Api.fichar(1, "entrada", null, "previo", null) }
        elegir("1001")
        esperar("Ana López García")
        hasta { vm().bloqueoEntrada }
        compose.onNodeWithText("ENTRADA").assertIsNotEnabled()
        compose.onNodeWithText("SALIDA").assertIsEnabled()
        esperar("AL")
        pulsar("←")
        esperar("Fichar")
    }

    @Test
    fun conCaraSinCamaraPasaAlPinYConCaraFicha() {
        abrirEnlazado()
        elegir("1001")
        esperar("ENTRADA"); pulsar("ENTRADA")
        // With no working camera the face step fails, and the server must log "Cara no reconocida"
        // for employee 1.
        esperar("Verificación no disponible")
        hasta { servidor.errores.isNotEmpty() }
        assertEquals(listOf(ErrorFichaje(1, "entrada", "Cara no reconocida")), servidor.errores)
        // Una cara vista: CamaraScreen llama a onVerificado, que Kiosk une a vm::verificado.
        compose.runOnUiThread { vm().verificado() }
        esperar("Ana López García")
        hasta { servidor.fichajes.isNotEmpty() }
        assertEquals(listOf(1 to "entrada"), servidor.fichajes.map { it.idEmpleado to it.tipo })
        esperar("ENTRADA")
        esperar(LocalDateTime.now().format(hhmm))
        // pasar runs the main looper, where the ViewModel timers live. After 3.6 s the result
        // screen has returned to the start.
        pasar(3_600)
        esperar("Fichar")
    }

    @Test
    fun sinCaraRegistradaMuestraError() {
        abrirEnlazado()
        // 0037 is employee 3, the one with no face registered (tieneCara(3) is false in the first
        // test).
        elegir("0037")
        esperar("Sin cara registrada")
        pulsar("ENTRADA")
        esperar("Registra tu cara primero")
        hasta { servidor.errores.isNotEmpty() }
        assertEquals(listOf(ErrorFichaje(3, "entrada", "Sin cara registrada")), servidor.errores)
    }

    @Test
    fun pinDeEmergencia() {
        abrirEnlazado()
        elegir("1001")
        esperar("ENTRADA"); pulsar("ENTRADA")
        esperar("Tel: 600 123 456")
        // 9999 is rejected, and X leaves to the start screen.
        pulsar("9", "9", "9", "9")
        esperar("PIN incorrecto")
        pulsar("X")
        esperar("Fichar")
        elegir("1002")
        esperar("SALIDA"); pulsar("SALIDA")
        esperar("Bruno Martín Ruiz · SALIDA")
        // A fifth digit pressed before the check answers starts no second check.
        "56788".map { compose.onNodeWithText(it.toString()).fetchSemanticsNode().config[SemanticsActions.OnClick].action!! }
            .forEach { it() }
        esperar("Bruno Martín Ruiz")
        hasta { servidor.fichajes.isNotEmpty() }
        // The count is checked through the API as well: exactly one punch today.
        assertEquals(1, (runBlocking { Api.fichajesHoy() } as Rs.Ok).datos.size)
        val fichaje = servidor.fichajes.single()
        assertEquals(2 to "salida", fichaje.idEmpleado to fichaje.tipo)
        // The result screen shows the time the server recorded, as HH:mm.
        esperar(fichaje.momento.format(hhmm))
        esperar("SALIDA")
    }
}
