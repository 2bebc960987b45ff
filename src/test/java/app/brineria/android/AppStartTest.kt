/*
 * Launches MainActivity through the manifest's launcher intent against TestBackend and waits for
 * the dashboard's tagline to appear.
 */
package app.brineria.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun backend() { TestBackend.start() }

    @Test
    fun launcherOpensTheDashboard() {
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            // waitForText fails after 10 seconds if no node shows this exact text.
            compose.waitForText("Paraden planen, teilen und live auf der Karte sehen")
        }
    }
}
