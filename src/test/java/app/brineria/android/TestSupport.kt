package app.brineria.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.brineria.android.data.api.ApiClient
import app.brineria.stubs.backend.StubBackend
import app.brineria.stubs.keystore.AndroidKeyStoreStandIn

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

fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

fun ComposeTestRule.typeInto(placeholder: String, value: String) {
    waitForText(placeholder)
    onNodeWithText(placeholder).performTextInput(value)
}

fun launcherIntent(): Intent {
    val context = ApplicationProvider.getApplicationContext<Context>()
    return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
}
