// Start of the app here, where Robolectric is its Android host: starts the server replacement
// (stubs/servidor) and prints its address and activation code, launches MainActivity from the
// manifest with the real App and Prefs (keystore stand-in from stubs/keystore), prints the text
// the screen shows and writes a screenshot to target/arranque.png.
// Run: mvn -q test -Dtest=Arranque
package stubs.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import es.selnono.fichajes.terminal.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.servidor.ServidorNodo

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun arrancar() {
        val servidor = ServidorNodo().arrancar()
        println("Servidor: ${servidor.direccion}  ·  código de activación: ${servidor.codigoActivacion}")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("Pantalla:")
            textos(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val png = File("target/arranque.png")
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: ${png.absolutePath}")
        }
        servidor.parar()
    }

    private fun textos(n: SemanticsNode): List<String> =
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.children.flatMap(::textos)
}
