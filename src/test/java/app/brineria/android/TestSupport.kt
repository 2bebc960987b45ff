package app.brineria.android

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.brineria.android.data.api.ApiClient
import app.brineria.stubs.backend.StubBackend
import app.brineria.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in backend, started once per test JVM on loopback, and the settings that point the app
 * at it. Call [start] before the app's container is first built.
 */
object TestBackend {
    const val ORGANISER = "organisator@parade.example"
    const val PASSWORD = "umzug2025"

    val url: String by lazy {
        StubBackend(mapOf(ORGANISER to PASSWORD), tokenTtlMs = 60_000).start()
    }

    fun start(): String {
        AndroidKeyStoreStandIn.install()
        System.setProperty("backend.url", url)
        return url
    }

    /** A second client (another phone) with its own device id. */
    fun otherClient(deviceId: String, token: String? = null) = ApiClient(
        baseUrl = url,
        deviceIdProvider = { deviceId },
        accessTokenProvider = { token },
    )

    fun container(): AppContainer =
        (ApplicationProvider.getApplicationContext<Context>() as FestTrackApp).container
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

fun ComposeTestRule.typeInto(placeholder: String, value: String) {
    waitForText(placeholder)
    onNodeWithText(placeholder).performTextInput(value)
}

fun ComposeTestRule.has(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Clicks the clickable node whose first text is [text] (a button, menu item or role option). */
fun ComposeTestRule.tap(text: String) {
    val matcher = hasClickAction() and SemanticsMatcher("first text is $text") {
        it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == text
    }
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
    onAllNodes(matcher).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Lets the main looper run until [next] takes what a tap started (an activity, a service or a request), and returns it. */
fun <T : Any> ComposeTestRule.awaitStarted(next: () -> T?): T {
    var started: T? = null
    waitUntil(10_000) { waitForIdle(); started = next(); started != null }
    return started!!
}

/** Runs the main looper (where viewModelScope resumes) until [done] holds; after 10 s it fails, naming [state]. */
fun idleUntil(state: () -> Any, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out in ${state()}" }
        Thread.sleep(10)
    }
}

fun launcherIntent(): Intent {
    val context = ApplicationProvider.getApplicationContext<Context>()
    return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
}
