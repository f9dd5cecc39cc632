/*
 * Calls Api directly against the test server started by KioskoBase, covering terminal config,
 * punches, today's punches, server reachability and face descriptors, after linking through
 * abrirEnlazado.
 */
package es.selnono.fichajes.terminal

import es.selnono.fichajes.terminal.data.Api
import es.selnono.fichajes.terminal.data.ConfigTerminal
import es.selnono.fichajes.terminal.data.Rs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 12: the calls no screen uses yet, against the server replacement. */
class ApiTest : KioskoBase() {
    @Test
    fun configYFichajesDeHoy() = runBlocking {
        abrirEnlazado()
        assertEquals(Rs.Ok(ConfigTerminal(biometria = true, pin = true, pin_longitud = 4)), Api.config())
        // One punch has a timestamp string and one has null. fichajesHoy lists only the salida, so
        // the dated entrada is not counted among today's punches.
        assertTrue(Api.fichar(2, "entrada", "Terminal Recepción", "u-1", "2030-01-01 08:00:00") is Rs.Ok)
        assertTrue(Api.fichar(1, "salida", "Terminal Recepción", "u-2", null) is Rs.Ok)
        val hoy = (Api.fichajesHoy() as Rs.Ok).datos
        assertEquals(listOf("Ana López García" to "salida"), hoy.map { it.clave to it.tipo })
    }

    @Test
    fun hayServidorSoloSiResponde() = runBlocking {
        abrirEnlazado()
        assertTrue(Api.hayServidor())
        // hayServidor only tests that the server answers. With a bad token it stays true while
        // config gives ErrorServidor, and once the server is stopped both report a network
        // failure.
        Prefs.token = "caducado"
        assertTrue(Api.hayServidor())
        assertTrue(Api.config() is Rs.ErrorServidor)
        servidor.parar()
        assertFalse(Api.hayServidor())
        assertTrue(Api.config() is Rs.ErrorRed)
    }

    @Test
    fun guardarCaraLaAnadeADescriptores() = runBlocking {
        abrirEnlazado()
        assertFalse((Api.descriptores() as Rs.Ok).datos.any { it.id == 3 })
        // guardarCara goes through the ViewModel. Afterwards employee 3, absent before, must
        // appear in descriptores with exactly the stored descriptor string.
        assertTrue(vm().guardarCara(3, "0.5,0.1,-0.2", "Zm90bw==") is Rs.Ok)
        assertEquals("0.5,0.1,-0.2", (Api.descriptores() as Rs.Ok).datos.single { it.id == 3 }.descriptor)
    }
}
