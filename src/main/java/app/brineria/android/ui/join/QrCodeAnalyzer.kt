/*
 * Camera analyzer for the join screen: frames are throttled, the rest are scanned, and onCode can
 * fire on every scanned frame while a code stays in view.
 */
package app.brineria.android.ui.join

import android.os.SystemClock
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

/**
 * Feeds camera frames to ML Kit at most once per [THROTTLE_MS] and reports the first
 * join code found among the detected barcodes. Each frame is closed once scanning completes.
 */
internal class QrCodeAnalyzer(
    private val scanner: BarcodeScanner,
    private val onCode: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    private var lastAnalyzedAt = 0L

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val nowMs = SystemClock.elapsedRealtime()
        // The first frame passes because lastAnalyzedAt starts at 0, and a frame arriving 100 ms
        // after an analyzed one is dropped because 100 < 250.
        if (nowMs - lastAnalyzedAt < THROTTLE_MS) {
            imageProxy.close()
            return
        }
        // The window resets before the image check, so a frame without an image still counts as
        // analyzed.
        lastAnalyzedAt = nowMs

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }

        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        val task = scanner.process(image)

        task.addOnSuccessListener { barcodes ->
            val code = barcodes.firstNotNullOfOrNull { barcode ->
                barcode.rawValue?.let(JoinLinkParser::parseScannedValue)
            }
            if (code != null) onCode(code)
        }.addOnCompleteListener {
            // The complete listener runs after success or failure, so the frame is closed even
            // when scanning fails.
            imageProxy.close()
        }
    }

    private companion object {
        const val THROTTLE_MS = 250L
    }
}
