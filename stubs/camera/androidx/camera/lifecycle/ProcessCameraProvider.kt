/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle): the camera is
 * a device this machine lacks. While use cases are bound and their lifecycle is started, the
 * stand-in camera hands the picture of `camera.image` (see androidx.camera.core) to each bound
 * ImageAnalysis every FRAME_INTERVAL_MS, timed on the main looper; Preview shows it once.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraFrame
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bound = mutableSetOf<UseCase>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        bound += useCases
        val frame = CameraFrame.fromSetting() ?: return
        useCases.filterIsInstance<Preview>().forEach { it.show(frame) }
        val analyses = useCases.filterIsInstance<ImageAnalysis>()
        mainHandler.post(object : Runnable {
            override fun run() {
                val state = lifecycleOwner.lifecycle.currentState
                if (state == Lifecycle.State.DESTROYED) bound -= useCases.toSet()
                val active = analyses.filter { it in bound }
                if (state.isAtLeast(Lifecycle.State.STARTED)) active.forEach { it.deliver(frame) }
                if (active.isNotEmpty()) mainHandler.postDelayed(this, FRAME_INTERVAL_MS)
            }
        })
    }

    fun unbindAll() {
        bound.clear()
    }

    companion object {
        const val FRAME_INTERVAL_MS = 100L
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance) }
    }
}
