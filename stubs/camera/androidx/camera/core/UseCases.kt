/*
 * Stand-in for CameraX core (androidx.camera:camera-core): the camera is a device this machine
 * lacks. Only the members QrScanScreen and QrCodeAnalyzer call. The stand-in camera's frames are
 * the still image of the file that the system property `camera.image` names (PNG or JPEG, read
 * with javax.imageio); without a readable file there are no frames.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

/** Marks the use of [ImageProxy.image]. */
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        /** The stand-in has this one camera. */
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo

    override fun close()
}

class Preview private constructor() : UseCase() {
    /** Receives the stand-in camera's picture. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    internal fun show(frame: CameraFrame) {
        surfaceProvider?.onFrame(Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888))
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Keeps only the latest frame: while the analyzer has not closed the last one, a frame is dropped. */
    internal fun deliver(frame: CameraFrame) {
        val analyzer = analyzer ?: return
        if (!busy.compareAndSet(false, true)) return
        executor?.execute { analyzer.analyze(frame.toImageProxy { busy.set(false) }) }
    }
}

/** One still picture of the stand-in camera, as ARGB pixels. */
internal class CameraFrame(val width: Int, val height: Int, val argb: IntArray) {
    /** Handed on as an RGBA_8888 android.media.Image of one plane. */
    fun toImageProxy(onClose: () -> Unit): ImageProxy = object : ImageProxy {
        override val image: Image = FrameImage(this@CameraFrame)
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees = 0
        }

        override fun close() = onClose()
    }

    companion object {
        const val SETTING = "camera.image"

        /** Reads the file that [SETTING] names; null when it is not set or not a readable image. */
        fun fromSetting(): CameraFrame? {
            val file = System.getProperty(SETTING)?.let(::File)?.takeIf { it.isFile } ?: return null
            val picture = ImageIO.read(file) ?: return null
            val argb = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
            return CameraFrame(picture.width, picture.height, argb)
        }
    }
}

private class FrameImage(private val frame: CameraFrame) : Image() {
    private val rgba by lazy {
        ByteBuffer.allocate(frame.argb.size * 4).apply {
            frame.argb.forEach { put((it shr 16).toByte()).put((it shr 8).toByte()).put(it.toByte()).put((it ushr 24).toByte()) }
            flip()
        }
    }

    override fun getFormat(): Int = PixelFormat.RGBA_8888
    override fun getWidth(): Int = frame.width
    override fun getHeight(): Int = frame.height
    override fun getTimestamp(): Long = 0L
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        override fun getRowStride(): Int = frame.width * 4
        override fun getPixelStride(): Int = 4
        override fun getBuffer(): ByteBuffer = rgba
    })

    override fun close() {}
}
