/*
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view): the camera is a device this
 * machine lacks, so the view shows the stand-in camera's still picture.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider(picture::setImageBitmap)
}
