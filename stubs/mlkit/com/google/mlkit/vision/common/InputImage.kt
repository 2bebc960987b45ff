/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose real code is native
 * Android code that cannot run on the JVM: only fromMediaImage. It copies an RGBA_8888 image's
 * pixels as ARGB for the barcode stand-in; other formats are refused, as unsupported ones are
 * by the real one.
 */
package com.google.mlkit.vision.common

import android.graphics.PixelFormat
import android.media.Image

class InputImage private constructor(
    val width: Int,
    val height: Int,
    /** ARGB pixels, row by row. */
    val pixels: IntArray,
    val rotationDegrees: Int,
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == PixelFormat.RGBA_8888) { "Unsupported image format ${image.format}" }
            val plane = image.planes[0]
            val bytes = plane.buffer.duplicate()
            val pixels = IntArray(image.width * image.height) { i ->
                val at = (i / image.width) * plane.rowStride + (i % image.width) * plane.pixelStride
                fun channel(k: Int) = bytes.get(at + k).toInt() and 0xFF
                (channel(3) shl 24) or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
            }
            return InputImage(image.width, image.height, pixels, rotationDegrees)
        }
    }
}
