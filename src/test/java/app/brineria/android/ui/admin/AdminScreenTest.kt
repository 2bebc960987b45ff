/*
 * End-to-end UI tests of the admin screen under Robolectric and Compose. Each test creates a
 * parade as the organiser through the app's repositories, launches MainActivity from the launcher
 * intent, walks to the admin screen and drives route planning, Posten, device editing or Posten
 * assignment. Map taps go to osmdroid's MapView as raw touch events because it is a classic
 * Android view inside the Compose tree. After each action a separate viewer client reads the
 * backend, so the checks cover what was stored, not only what the screen shows.
 */
package app.brineria.android.ui.admin

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.test.core.app.ActivityScenario
import app.brineria.android.MainActivity
import app.brineria.android.TestBackend
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.CreateParadeResponse
import app.brineria.android.launcherIntent
import app.brineria.android.typeInto
import app.brineria.android.waitForNode
import app.brineria.android.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 15-18: the admin screen, reached from the launcher through the parade menu. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** A phone that is not the organiser's: reads what the backend stored. */
    private val viewer = TestBackend.otherClient("zuschauer")

    /**
     * Runs before each test, so prepareParade and the viewer have a server to reach.
     */
    @Before fun backend() { TestBackend.start() }

    @Test
    fun job15_plansSavesDiscardsAndDeletesTheRoute() {
        val parade = prepareParade("Routenplanung")
        launchAdmin { scenario ->
            compose.press("Wegpunkte setzen")
            // Taps are fractions of the map's width and height; after A the map recentres, so
            // later fractions refer to the moved view.
            scenario.tapMap(0.2f, 0.5f) // A; the map then centres on A
            compose.waitForText("Start")
            // With a single waypoint the route cannot be calculated yet.
            compose.onNodeWithText("Route berechnen").assertIsNotEnabled()
            scenario.tapMap(0.8f, 0.5f) // B, east of A
            scenario.tapMap(0.5f, 0.8f) // C
            compose.waitForText("Wegpunkt 2")
            // Moving the first row down swaps A and B.
            compose.onAllNodesWithContentDescription("Nach unten")[0].scrollClick() // B, A, C
            // After the swap the third remove button belongs to C.
            compose.onAllNodesWithContentDescription("Entfernen")[2].scrollClick() // B, A
            // Waits until the list shows only two waypoints before calculating.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Wegpunkt 2").fetchSemanticsNodes().isEmpty() }
            compose.press("Route berechnen")
            compose.awaitMessage(OSRM_FALLBACK_NOTICE) // the stand-in has no street data
            compose.press("Route speichern")
            compose.awaitMessage("Die Route wurde erfolgreich gespeichert.")
            compose.waitForText("Gespeicherte Route")
            val saved = call { viewer.getPlannedRoute(parade.paradeId) }.route!!
            assertEquals(2, saved.waypoints.size)
            // B was tapped at 0.8 of the width and A at 0.2, so B has the larger longitude, and
            // finding it first proves the new order was saved.
            assertTrue("B moved before A", saved.waypoints[0].lng > saved.waypoints[1].lng)
            assertTrue(saved.routePoints.size >= 2)

            compose.press("Route bearbeiten")
            scenario.tapMap(0.3f, 0.2f)
            compose.waitForText("Wegpunkt 2")
            compose.press("Verwerfen")
            // Discarding restores the saved route, with its two waypoints and its saved count of
            // route points.
            compose.waitForText("2 Wegpunkte · ${saved.routePoints.size} Routenpunkte")
            // The discarded edit never reached the server.
            assertEquals(2, call { viewer.getPlannedRoute(parade.paradeId) }.route!!.waypoints.size)

            compose.press("Route löschen")
            // The first press only opens a confirmation; this targets the dialog's button with the
            // same text.
            compose.onNode(hasText("Route löschen") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Wegpunkte setzen")
            assertNull(call { viewer.getPlannedRoute(parade.paradeId) }.route)
        }
    }

    @Test
    fun job16_managesPosten() {
        val parade = prepareParade("Postenplanung")
        launchAdmin { scenario ->
            compose.press("Posten auf der Karte setzen")
            scenario.tapMap(0.3f, 0.6f)
            compose.typeInto("Posten 1", "Brunnen")
            compose.typeInto("Beschreibung (optional)", "Am Markt")
            compose.press("Speichern")
            // hasText also matches text fields, so excluding set-text nodes finds the list entry
            // and not the form.
            compose.waitForNode(hasText("Am Markt") and !hasSetTextAction()) // listed, form closed
            val created = call { viewer.getCentralPositions(parade.paradeId) }.single()
            assertEquals("Brunnen" to "Am Markt", created.name to created.description)

            compose.press("Bearbeiten")
            // The edit fields are found by the text they currently hold.
            compose.onNode(hasSetTextAction() and hasText("Brunnen")).performTextReplacement("Rathaus")
            compose.onNode(hasSetTextAction() and hasText("Am Markt")).performTextReplacement("Vor dem Tor")
            compose.press("Speichern")
            compose.waitForNode(hasText("Vor dem Tor") and !hasSetTextAction())
            val edited = call { viewer.getCentralPositions(parade.paradeId) }.single()
            // Editing changes name and description but leaves the coordinates where they were.
            assertEquals(listOf("Rathaus", "Vor dem Tor", created.latitude, created.longitude),
                listOf(edited.name, edited.description, edited.latitude, edited.longitude))

            compose.press("Löschen")
            compose.waitForText("Noch keine Posten angelegt.")
            assertTrue(call { viewer.getCentralPositions(parade.paradeId) }.isEmpty())
        }
    }

    @Test
    fun job17_managesDevices() {
        val parade = prepareParade("Geräteverwaltung")
        // A second phone joins the parade as a participant, whose row the test then edits.
        val anna = call { TestBackend.otherClient("anna").joinParade(parade.inviteCode, "Handy Anna", "participant") }.deviceId
        fun annaOnServer() = call { viewer.getDevices(parade.paradeId) }.firstOrNull { it.id == anna }
        launchAdmin {
            // Participants sort before the creator, so Anna's row comes first.
            compose.waitForText("Handy Anna")
            compose.onAllNodesWithText("Gerät bearbeiten")[0].scrollClick()
            compose.onNode(hasSetTextAction() and hasText("Handy Anna")).performTextReplacement("Anna Spitze")
            compose.press("Speichern")
            compose.waitForNode(hasText("Anna Spitze") and !hasSetTextAction()) // the row's title
            assertEquals("Anna Spitze", annaOnServer()!!.name)

            compose.onAllNodesWithText("Gerät bearbeiten")[0].scrollClick()
            // The selectable role option; picking it saves at once, with no Speichern press.
            compose.onNode(hasText("Anfang") and isSelectable()).scrollClick() // saves at once
            // Once saved, the role shows as a plain label, no longer as a selectable option.
            compose.waitForNode(hasText("Anfang") and !isSelectable()) // the row's role label
            assertEquals("start", annaOnServer()!!.role)

            compose.onAllNodesWithText("Gerät löschen")[0].scrollClick()
            // The confirmation dialog names the device about to be removed.
            compose.waitForText("„Anna Spitze“ wird aus der Parade entfernt.")
            compose.onNode(hasText("Gerät löschen") and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Anna Spitze").fetchSemanticsNodes().isEmpty() }
            assertNull(annaOnServer())
        }
    }

    @Test
    fun job18_assignsPostenToADevice() {
        val parade = prepareParade("Postenzuweisung")
        // The Posten is created before launch, so it is already listed when the screen opens.
        val posten = call { TestBackend.container().adminRepository.createCentralPosition(parade.paradeId, "Brücke", 49.0, 8.4) }
        val anna = call { TestBackend.otherClient("anna").joinParade(parade.inviteCode, "Handy Anna", "participant") }.deviceId
        launchAdmin {
            compose.waitForText("Handy Anna")
            compose.onAllNodesWithText("Posten zuweisen")[0].scrollClick()
            compose.waitForText("Posten für Handy Anna")
            // isToggleable picks the dialog's checkbox row, not the list entry with the same name.
            compose.onNode(hasText("Brücke") and isToggleable()).performClick()
            compose.onNode(hasText("Speichern") and hasAnyAncestor(isDialog())).performClick()
            // The assigned name appears under Anna's row, beside the Posten list entry.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Brücke").fetchSemanticsNodes().size == 2 }
            // The backend maps each device ID to its assigned Posten IDs, and only the participant
            // has one.
            assertEquals(mapOf(anna to listOf(posten.id)), call { viewer.getDevicePositions(parade.paradeId) })
        }
    }

    // ---- helpers ----

    /** Logs the organiser in and creates a parade through the app's own repositories. */
    private fun prepareParade(name: String): CreateParadeResponse {
        // call fails the test with the server's message if login or creation fails.
        val container = TestBackend.container()
        call { container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD) }
        return call { container.paradeRepository.createParade(name) }
    }

    /** Starts the app from the launcher, opens the active parade and its admin screen from the menu. */
    private fun launchAdmin(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.press("Weiter zur Parade")
            // Up to 10 s, because the parade screen has to load before its menu shows.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Menü").fetchSemanticsNodes().isNotEmpty() }
            // Several menu nodes may match; the first one is clicked.
            compose.onAllNodesWithContentDescription("Menü")[0].performClick()
            compose.press("Route planen")
            compose.waitForText("Route, Posten und Geräte")
            block(scenario)
        }

    /** A tap (down, up) sent to osmdroid's MapView, then the double-tap wait that confirms it. */
    private fun ActivityScenario<MainActivity>.tapMap(fx: Float, fy: Float) {
        // Waits first so the map has been laid out and has a real width and height.
        compose.waitForIdle()
        onActivity { activity ->
            val map = findMap(activity.window.decorView)!!
            val t = SystemClock.uptimeMillis()
            // For example, fx 0.2 on a map 1000 px wide gives x = 200.
            val (x, y) = map.width * fx to map.height * fy
            // Down and up share the time t, so the gesture is an instant tap with no movement.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        }
        // 400 ms of main-looper time has to pass the double-tap window; with less, the tap stays
        // unconfirmed, and the next tap could count as a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        compose.waitForIdle()
    }

    /**
     * Depth-first search that returns the first MapView it meets.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMap(group.getChildAt(it)) } }

    /** Waits for a snackbar message and for it to go, so it covers no button. */
    private fun ComposeTestRule.awaitMessage(text: String) {
        waitForText(text)
        // Waits up to 15 s for the snackbar to disappear.
        waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    private fun ComposeTestRule.press(text: String) {
        waitForText(text)
        onNodeWithText(text).scrollClick()
    }

    private fun SemanticsNodeInteraction.scrollClick() {
        // Failures for nodes outside the scrolling column are ignored, and the click still runs.
        runCatching { performScrollTo() } // only nodes inside the scrolling card column scroll
        performClick()
    }

    /**
     * Runs the suspend call blocking, because test bodies are not coroutines; an Error fails the
     * test with its message.
     */
    private fun <T> call(block: suspend () -> ApiResult<T>): T = when (val r = runBlocking { block() }) {
        is ApiResult.Success -> r.data
        is ApiResult.Error -> throw AssertionError(r.message)
    }
}
