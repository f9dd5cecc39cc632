/*
 * Shows a front-camera preview cropped to a circle and reports the first frame in which
 * AnalizadorCara sees a face, with a ten-second timeout and a back button. Three paths can end the
 * screen: the analyzer callback, the timeout coroutine and a camera setup failure. All of them go
 * through terminar, whose shared AtomicBoolean lets only the first one run its callback. Disposal
 * also sets that flag and unbinds the camera provider's use cases, so a late frame or timer after
 * leaving does nothing.
 */
package es.selnono.fichajes.terminal.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import es.selnono.fichajes.terminal.face.AnalizadorCara
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/** Espera máxima a ver una cara antes de pasar al PIN. */
private const val ESPERA_CARA_MS = 10_000L

/**
 * Verificación facial: vista previa de la cámara frontal y comprobación de presencia con
 * [AnalizadorCara]. La primera cara llama a [onVerificado]; si la cámara no arranca o no se ve
 * ninguna cara a tiempo, [onFallo]. Solo se llama a una de las dos, una vez.
 */
@Composable
fun CamaraScreen(userInfo: String, onVerificado: () -> Unit, onFallo: () -> Unit, onAtras: () -> Unit) {
    // rememberUpdatedState keeps the latest callbacks, because the timeout, the provider listener
    // and the analyzer are created once and would otherwise keep calling the lambdas from the
    // first composition.
    val alVerificar by rememberUpdatedState(onVerificado)
    val alFallar by rememberUpdatedState(onFallo)
    // Kept in remember so it survives recomposition. compareAndSet(false, true) succeeds only
    // once: if a face is seen at 3 s, alVerificar runs, and the timeout at 10 s then finds true
    // and does nothing.
    val terminado = remember { AtomicBoolean(false) }
    fun terminar(accion: () -> Unit) { if (terminado.compareAndSet(false, true)) accion() }

    // Keyed on Unit, so the timer starts once when the screen enters composition, is not restarted
    // by recomposition, and is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        delay(ESPERA_CARA_MS)
        terminar(alFallar)
    }
    // Al salir de la pantalla se suelta la cámara; el análisis no sigue en segundo plano.
    val ctx = LocalContext.current
    DisposableEffect(Unit) {
        onDispose {
            // Set first, so that a frame or the timeout arriving after disposal cannot call either
            // callback.
            terminado.set(true)
            // The provider is fetched again because the one in the factory is local to its
            // listener, and getInstance returns the process-wide provider.
            val futuro = ProcessCameraProvider.getInstance(ctx)
            // unbindAll runs on the main executor once the future completes. runCatching drops a
            // provider that failed to initialise.
            futuro.addListener({ runCatching { futuro.get().unbindAll() } }, ContextCompat.getMainExecutor(ctx))
        }
    }

    Column(Modifier.fillMaxSize().background(bg), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().background(bgCard).padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Back calls onAtras directly and does not set the flag. The flag is set only when the
            // screen is disposed.
            Surface(onClick = onAtras, shape = RoundedCornerShape(8.dp), color = bgCard, border = BorderStroke(1.dp, borde)) {
                Text("←", color = textoSec, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            Text(userInfo, color = texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(color = borde)

        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // clip crops the rectangular preview to a 260 dp circle, under a 3 dp border in
            // primario.
            Box(Modifier.size(260.dp).clip(CircleShape).border(3.dp, primario, CircleShape), contentAlignment = Alignment.Center) {
                // Read here in composition because the factory lambda is not composable and cannot
                // read CompositionLocals.
                val owner = LocalLifecycleOwner.current
                // The factory runs only when the view is created, so the camera is bound once and
                // not on every recomposition.
                AndroidView(
                    factory = { ctx ->
                        PreviewView(ctx).also { view ->
                            val future = ProcessCameraProvider.getInstance(ctx)
                            val principal = ContextCompat.getMainExecutor(ctx)
                            // The listener runs on the main executor when the provider is ready.
                            // The analyzer is given the same executor, so frames are checked and
                            // callbacks run on the main thread.
                            future.addListener({
                                try {
                                    val provider = future.get()
                                    val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                                    // Solo el último frame: la comprobación no necesita cola.
                                    val analisis = ImageAnalysis.Builder()
                                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                                        .also { it.setAnalyzer(principal, AnalizadorCara { cara -> if (cara) terminar(alVerificar) }) }
                                    // Clears any earlier binding in the process before binding
                                    // these two use cases.
                                    provider.unbindAll()
                                    // Binding to the composition's lifecycle owner lets CameraX
                                    // open and close the camera with it. A missing front camera or
                                    // a bind error throws into the catch.
                                    provider.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analisis)
                                } catch (_: Exception) {
                                    // Any failure, from future.get() or from binding, ends the
                                    // screen at once through onFallo instead of waiting for the
                                    // timeout.
                                    terminar(alFallar)
                                }
                            }, principal)
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Spacer(Modifier.height(20.dp))
            Text("Mira a la cámara", color = textoSec, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
    }
}
