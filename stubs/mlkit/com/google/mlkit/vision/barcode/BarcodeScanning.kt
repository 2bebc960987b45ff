/*
 * Stand-in for ML Kit's barcode scanning (com.google.mlkit:barcode-scanning), whose decoder is
 * native Android code that cannot run on the JVM: getClient and process only. The decoding is
 * handed on to ZXing (com.google.zxing:core); a frame without a readable code gives no barcodes.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    /** Decodes on the calling thread; the returned task is already complete. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = RGBLuminanceSource(image.width, image.height, image.pixels)
        val barcodes = try {
            listOf(Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text))
        } catch (_: ReaderException) {
            emptyList()
        }
        return Task(barcodes)
    }
}
