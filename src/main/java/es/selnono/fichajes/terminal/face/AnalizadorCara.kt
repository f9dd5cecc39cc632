package es.selnono.fichajes.terminal.face

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Analiza los frames de CameraX con Google ML Kit y notifica si aparece al menos una cara.
 * Es una comprobación de PRESENCIA, no de identidad: ante cualquier fallo lanza [onCara]
 * `false` y cierra siempre el frame.
 */
class AnalizadorCara(
    private val onCara: (Boolean) -> Unit,
) : ImageAnalysis.Analyzer {

    /** Modo velocidad + tamaño mínimo de cara relativo a la imagen. */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.35f)
            .build()
    )

    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            // Closing here is still needed. CameraX delivers no further frames to this analyzer
            // until the current one is closed.
            imageProxy.close()
            return
        }
        val entrada = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // The frame is closed only once detection completes, on success or failure, because ML Kit
        // reads the media image asynchronously. Each frame triggers exactly one onCara call.
        detector.process(entrada)
            .addOnSuccessListener { caras -> onCara(caras.isNotEmpty()) }
            .addOnFailureListener { onCara(false) }
            .addOnCompleteListener { imageProxy.close() }
    }
}
