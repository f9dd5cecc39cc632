/*
 * Tests linking the terminal: the setup screen without a token, typing the server address and
 * activation code, the code mask, success and failure messages, the Prefs rules for code and
 * address, and settings surviving activity recreation. Most tests call abrir without linking
 * first.
 */
package es.selnono.fichajes.terminal

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import es.selnono.fichajes.terminal.ui.formatoCodigo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class VinculacionTest : KioskoBase() {
    /**
     * The fields are found by their label text.
     */
    private fun escribir(servidor: String, codigo: String) {
        compose.onNodeWithText("Dirección del servidor").performTextInput(servidor)
        compose.onNodeWithText("Código de activación").performTextInput(codigo)
    }

    @Test
    fun sinTokenMuestraConfiguracion() {
        abrir()
        esperar("Configurar este terminal")
        // With both fields empty, Enlazar is disabled and no Cancelar is offered.
        compose.onNodeWithText("Enlazar").assertIsNotEnabled()
        compose.onNodeWithText("Cancelar").assertDoesNotExist()
    }

    @Test
    fun conTokenMuestraInicio() {
        abrirEnlazado()
        esperar("Selnono Sede Centro")
        esperar("Fichar")
    }

    @Test
    fun enlazaYGuardaToken() {
        abrir()
        escribir(servidor.direccion, "48217730")
        // Eight digits show as 4821-7730, and twelve as 4821-7730-1956. The replacement finds the
        // field by its current masked text.
        esperar("4821-7730")
        compose.onNodeWithText("Enlazar").assertIsEnabled()
        compose.onNodeWithText("4821-7730").performTextReplacement("482177301956")
        esperar("4821-7730-1956")
        compose.onNodeWithText("Enlazar").performClick()
        esperar("Selnono Sede Centro")
        esperar("Terminal Recepción")
        assertEquals(servidor.direccion, Prefs.servidor)
        assertFalse(Prefs.token.isNullOrBlank())
        assertEquals("Selnono Sede Centro", Prefs.sede)
    }

    @Test
    fun codigoErroneoMuestraMensajeDelServidor() {
        abrir()
        escribir(servidor.direccion, "111122223333")
        compose.onNodeWithText("Enlazar").performClick()
        // The server's rejection text is shown as received, and Prefs.vinculado stays false.
        esperar("Código de activación no válido")
        assertFalse(Prefs.vinculado)
    }

    @Test
    fun servidorInalcanzable() {
        abrir()
        val direccion = servidor.direccion
        servidor.parar()
        // Sin esquema se antepone https://; nadie escucha ya en ese puerto.
        escribir(direccion.removePrefix("http://"), servidor.codigoActivacion)
        compose.onNodeWithText("Enlazar").performClick()
        esperar("No se pudo contactar con el servidor")
    }

    @Test
    fun reglasDelCodigoYDelServidor() {
        // formatoCodigo keeps digits only, at most 12, in groups of four. For example,
        // "12a3-456789012345" yields 123456789012345, cut to 123456789012, giving 1234-5678-9012,
        // and "abc" yields an empty string.
        assertEquals("1234-5678-9012", formatoCodigo("12a3-456789012345"))
        assertEquals("", formatoCodigo("abc"))
        Prefs.servidor = "http://nodo/api//"
        assertEquals("http://nodo/api", Prefs.servidor)
    }

    @Test
    fun ajustesSobrevivenAlRecrear() {
        // recreate() rebuilds the activity. The start screen must return with Prefs unchanged.
        abrirEnlazado().recreate()
        esperar("Selnono Sede Centro")
        assertEquals(servidor.direccion, Prefs.servidor)
        assertEquals("Terminal Recepción", Prefs.nombreTerminal)
        assertFalse(Prefs.token.isNullOrBlank())
    }
}
