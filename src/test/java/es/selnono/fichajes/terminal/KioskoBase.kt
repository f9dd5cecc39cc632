/*
 * Base for the UI tests. Each test gets a new test server before it runs, and both the activity
 * and the server are stopped after it. abrirEnlazado links through the real Api call, writes the
 * resulting Prefs and then launches MainActivity. The helpers wait for text in the semantics tree,
 * click by text, run looper time, fetch the activity's KioskViewModel and poll conditions. Each
 * wait fails after 10 s.
 */
package es.selnono.fichajes.terminal

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import es.selnono.fichajes.terminal.data.Api
import es.selnono.fichajes.terminal.data.Rs
import es.selnono.fichajes.terminal.ui.KioskViewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.servidor.ServidorNodo

/** MainActivity against the server replacement in stubs/, with Prefs initialised by the real App. */
@RunWith(RobolectricTestRunner::class)
abstract class KioskoBase {
    /**
     * An empty rule, because the content comes from MainActivity launched by ActivityScenario
     * rather than being set by the test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var servidor: ServidorNodo
    var pantalla: ActivityScenario<MainActivity>? = null

    @Before fun arrancarServidor() { servidor = ServidorNodo().arrancar() }

    /**
     * pantalla is null when a test never opened the app, hence the safe call.
     */
    @After fun parar() { pantalla?.close(); servidor.parar() }

    /** Stores what a successful link stores, then opens the app and waits for its data. */
    fun abrirEnlazado(): ActivityScenario<MainActivity> {
        // The cast makes a failed link stop the test here with ClassCastException.
        val rs = runBlocking { Api.vincular(servidor.direccion, servidor.codigoActivacion) } as Rs.Ok
        Prefs.servidor = servidor.direccion
        Prefs.token = rs.datos.token
        Prefs.nombreTerminal = rs.datos.nombre
        Prefs.sede = rs.datos.sede
        // Tests begin only once the ViewModel holds employees, that is, after the first data load.
        return abrir().also { hasta { vm().empleados.isNotEmpty() } }
    }

    fun abrir() = ActivityScenario.launch(MainActivity::class.java).also { pantalla = it }

    fun esperar(texto: String, subcadena: Boolean = false): SemanticsNodeInteraction {
        // Polls the semantics tree for up to 10 s and throws if the text never appears. With
        // subcadena set to true, part of a text is enough.
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText(texto, subcadena)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(texto, subcadena)
    }

    /**
     * onNodeWithText fails when no node or more than one node has the text, so each pressed text
     * must be present and unique.
     */
    fun pulsar(vararg textos: String) = textos.forEach { compose.onNodeWithText(it).performClick() }

    /** Lets the main looper run [ms] milliseconds of delayed work (ViewModel timers). */
    fun pasar(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }

    fun vm(): KioskViewModel {
        lateinit var vm: KioskViewModel
        // onActivity runs synchronously on the main thread, so vm is set before the return. The
        // provider returns the activity's existing KioskViewModel or creates it.
        pantalla!!.onActivity { vm = ViewModelProvider(it)[KioskViewModel::class.java] }
        return vm
    }

    /** Espera a que un hilo de red termine y su resultado llegue al servidor. */
    fun hasta(condicion: () -> Boolean) = compose.waitUntil(10_000, condicion)
}
