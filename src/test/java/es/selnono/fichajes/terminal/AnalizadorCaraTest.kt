/*
 * Tests AnalizadorCara under Robolectric on hand-built frames. Frame is a 16×16 YUV_420_888 Image
 * whose luma plane comes from a function and whose chroma planes are zero. proxy wraps the frame
 * in a dynamic ImageProxy that returns it from getImage, supplies a zero-rotation ImageInfo and
 * records close. Each test calls analyze and drains the main looper so that work posted there
 * runs, then checks what was reported and that the frame was closed.
 */
package es.selnono.fichajes.terminal

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import com.google.mlkit.common.internal.MlKitInitProvider
import es.selnono.fichajes.terminal.face.AnalizadorCara
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalizadorCaraTest {
    /** A 16×16 YUV_420_888 frame whose luminance is [luz] (x, y). */
    private class Frame(luz: (Int, Int) -> Int) : Image() {
        /**
         * Luma byte i is pixel (i % 16, i / 16), with row stride 16. The two chroma planes are 8×8
         * (64 bytes, stride 8), the quarter size that 4:2:0 needs.
         */
        private val planos = listOf(ByteArray(256) { luz(it % 16, it / 16).toByte() }, ByteArray(64), ByteArray(64))
            .mapIndexed { i, b -> Plano(ByteBuffer.wrap(b), if (i == 0) 16 else 8) }.toTypedArray<Plane>()
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 16
        override fun getHeight() = 16
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planos
        override fun close() {}

        private class Plano(private val b: ByteBuffer, private val fila: Int) : Plane() {
            override fun getRowStride() = fila
            override fun getPixelStride() = 1
            override fun getBuffer() = b
        }
    }

    private var cerrado = false

    /**
     * Any method not listed answers null. A dynamic proxy can return null only for object results,
     * so a call to another method with a primitive result would throw.
     */
    private fun proxy(imagen: Image?): ImageProxy {
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, m, _ ->
            if (m.name == "getRotationDegrees") 0 else null
        }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getImage" -> imagen
                "getImageInfo" -> info
                "close" -> { cerrado = true; null }
                else -> null
            }
        } as ImageProxy
    }

    @Test
    fun frameConCaraAvisaYSeCierra() {
        // Robolectric starts no content providers; a device starts ML Kit's from the manifest.
        Robolectric.buildContentProvider(MlKitInitProvider::class.java).create()
        val avisos = mutableListOf<Boolean>()
        // Luma is 200 inside the disc where (x-8)²+(y-8)² < 20 and 40 outside. For example, (8,8)
        // gives 0 and (12,8) gives 16, both 200, while (13,8) gives 25, so 40.
        AnalizadorCara { avisos += it }.analyze(proxy(Frame { x, y -> if ((x - 8) * (x - 8) + (y - 8) * (y - 8) < 20) 200 else 40 }))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), avisos)
        assertTrue(cerrado)
    }

    @Test
    fun sinImagenSeCierraSinAvisar() {
        val avisos = mutableListOf<Boolean>()
        // getImage returns null here. No report may be made, yet the ImageProxy must still be
        // closed, because ImageAnalysis sends no new frame until the previous one is closed.
        AnalizadorCara { avisos += it }.analyze(proxy(null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Boolean>(), avisos)
        assertTrue(cerrado)
    }
}
