package app.brineria.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the stand-in backend on loopback, then MainActivity launched by its host
 * (Robolectric) through the manifest's LAUNCHER intent, or through a VIEW intent when `-Djoin.link=`
 * names a join link; the screen is saved as target/start-screen.png. Runs only when named
 * (`mvn test -Dtest=StartApp`): native graphics need x86-64.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("backend: ${TestBackend.start()}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val link = System.getProperty("join.link")
        val intent = if (link.isNullOrBlank()) launcherIntent()
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = context.packageManager.resolveActivity(intent, 0)
        assertNotNull("no activity of the manifest takes $intent", target)
        intent.setClassName(context, target!!.activityInfo.name)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.waitForIdle()
            Thread.sleep(1_000)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/start-screen.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen ${bitmap.width}x${bitmap.height} -> ${out.absolutePath}")
            }
        }
    }
}
