// Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
// serves. Only the members that face/AnalizadorCara calls. It is no face model: it answers whether
// the frame's luminance varies enough to hold a face, computed from the frame it is given.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.nio.ByteBuffer
import kotlin.math.sqrt

/** A detected face; AnalizadorCara only counts them. */
class Face internal constructor()

/** The stand-in has no model to tune: the options are accepted and not used. */
class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(modo: Int) = this
        fun setMinFaceSize(minimo: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

interface FaceDetector {
    fun process(image: InputImage): Task<List<Face>>
}

object FaceDetection {
    /** Standard deviation of the luminance below which a frame is taken as uniform (no face). */
    private const val CONTRASTE_MINIMO = 12.0

    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        override fun process(image: InputImage): Task<List<Face>> {
            val luz = image.mediaImage?.planes?.firstOrNull()?.buffer ?: image.byteBuffer
                ?: return Tasks.forException(IllegalArgumentException("Imagen sin datos de luminancia"))
            // Returns at most one Face per frame, already completed, unlike ML Kit, which returns
            // one Face per face found and completes the task later.
            return Tasks.forResult(if (desviacion(luz) >= CONTRASTE_MINIMO) listOf(Face()) else emptyList())
        }
    }

    private fun desviacion(luz: ByteBuffer): Double {
        val datos = luz.duplicate().apply { rewind() }
        if (!datos.hasRemaining()) return 0.0
        var suma = 0.0; var cuadrados = 0.0; val n = datos.remaining()
        while (datos.hasRemaining()) {
            val y = (datos.get().toInt() and 0xFF).toDouble()
            suma += y; cuadrados += y * y
        }
        val media = suma / n
        return sqrt(cuadrados / n - media * media)
    }
}
