/*
 * Drives MainActivity under Robolectric through four event-management flows, then checks what the
 * backend stores through the container's repositories. Each test first seeds a parade through
 * those same repositories and only then launches the activity. It reaches the events screen from
 * the dashboard with openEvents and waits for text after each action, because screens load
 * asynchronously. Intents the screen fires, such as the picker, the viewer and the share chooser,
 * are read from Robolectric's shadow of the activity. TestBackend.start runs before every test.
 */
package app.brineria.android.ui.events

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import app.brineria.android.MainActivity
import app.brineria.android.TestBackend
import app.brineria.android.awaitStarted
import app.brineria.android.clickText
import app.brineria.android.data.api.ApiResult
import app.brineria.android.launcherIntent
import app.brineria.android.waitForNode
import app.brineria.android.waitForText
import java.io.File
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Small PDF bytes. They are written to a file for the document picker and later compared byte for
 * byte with what the viewer URL serves.
 */
private val PDF = "%PDF-1.4\n% Umzugsgenehmigung\n%%EOF\n".toByteArray()

@RunWith(RobolectricTestRunner::class)
class EventsJobsTest {
    // The empty rule attaches to whatever activity ActivityScenario launches inside a test, which
    // lets the backend be seeded before launch.
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun backend() { TestBackend.start() }

    /** Job 19: logged out, the events screen offers login; after it the parade is renamed. */
    @Test
    fun renameParadeAfterLoginFromEventsScreen() {
        // The parade is created while logged in and then logged out, so the events screen opens in
        // its login-required state.
        val paradeId = newParade("Umzug Alt", loggedOut = true)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            openEvents("Umzug Alt")
            compose.waitForText("Anmeldung erforderlich")
            // More than one node reads Anmelden; the last one is clicked.
            compose.onAllNodesWithText("Anmelden").onLast().performClick()
            compose.waitForText("E-Mail")
            compose.onNodeWithText("E-Mail").performTextInput(TestBackend.ORGANISER)
            compose.onNodeWithText("Passwort").performTextInput(TestBackend.PASSWORD)
            compose.onAllNodesWithText("Anmelden").onLast().performClick()
            compose.waitForText("Umzug Alt")
            // The name field is found by its current text and its whole content is replaced.
            compose.onNodeWithText("Umzug Alt").performTextReplacement("Umzug Neu")
            compose.clickText("Speichern")
            // The save button turning disabled is taken as the end of the save; only then is the
            // backend queried.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Speichern") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("Umzug Neu", backendName(paradeId))
        }
    }

    /** Job 20: a first event through the pickers, two "from previous" (a year later each), edit, delete. */
    @Test
    fun createFromPreviousEditAndDeleteEvents() {
        val paradeId = newParade("Umzug Termine")
        val today = LocalDate.now()
        // Gives the expected list line for an event starting a given number of years after today
        // at 12:00, in the list's date format.
        fun startLine(years: Long) = "Beginn: " + today.plusYears(years).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ", 12:00 Uhr"
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            openEvents("Umzug Termine")
            compose.clickText("Neuer Termin")
            compose.waitForText("Anlegen")
            compose.onNodeWithText("Veranstalter").performTextInput("Heimatverein")
            compose.onAllNodesWithText("Datum und Uhrzeit wählen")[0].performScrollTo().performClick()
            // Today is matched as a substring, so the chosen date is today's.
            compose.onNode(hasText("Today", substring = true)).performClick()
            compose.onNode(hasText("Speichern") and hasAnyAncestor(isDialog())).performClick()
            // Speichern is pressed in a dialog a second time because another dialog follows the
            // first.
            compose.onNode(hasText("Speichern") and hasAnyAncestor(isDialog())).performClick()
            tap(hasText("Anlegen"))
            compose.waitForText(startLine(0))
            // Each copy from the previous event lands one year after the newest, so after two
            // rounds events start today, in one year and in two years.
            for (years in 1L..2L) {
                tap(hasText("Neuer Termin aus dem letzten"))
                tap(hasText("Anlegen"))
                compose.waitForText(startLine(years))
            }

            // The icons come two per event, newest first, so index 0 is the edit icon of the event
            // two years out.
            eventIcons()[0].performScrollTo().performClick() // edit the newest
            compose.onNode(hasText("Veranstalter") and hasSetTextAction()).performTextReplacement("Schützenverein")
            tap(hasText("Speichern") and hasAnySibling(hasText("Termin bearbeiten")))
            compose.waitForNode(hasText("Schützenverein") and !hasSetTextAction()) // listed, form closed
            // Only the organiser changed, so the edited event is still first and index 1 is its
            // delete icon.
            eventIcons()[1].performScrollTo().performClick() // delete it
            compose.waitForText("Termin löschen?")
            compose.onNode(hasText("Löschen") and hasAnyAncestor(isDialog())).performClick()
            // The list is done updating once no node shows the edited organiser any more.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Schützenverein").fetchSemanticsNodes().isEmpty() }
        }
        val left = runBlocking { TestBackend.container().adminRepository.getEvents(paradeId) } as ApiResult.Success
        assertEquals(listOf("Heimatverein", "Heimatverein"), left.data.map { it.veranstalter })
        // Two events remain, newest first: one year out, then today. Both carry the organiser that
        // the copies took over from the first event.
        assertEquals(listOf(1, 0).map { today.year + it }, left.data.map { eventYear(it.startTime).toInt() })
    }

    /** Job 21: a PDF picked through the document picker is uploaded, opened from the backend's URL and deleted. */
    @Test
    fun uploadViewAndDeletePermit() {
        // Only the event id is kept, to match it against the backend's list at the end.
        val (paradeId, eventId) = paradeWithEvent("Umzug Genehmigung")
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            openEvents("Umzug Genehmigung")
            tap(hasText("Genehmigung hochladen"))
            val activity = scenario.activity()
            // The file sits in the activity's cache directory so that a file Uri to it can be
            // handed back as the picker's result.
            val pdf = File(activity.cacheDir, "genehmigung.pdf").apply { writeBytes(PDF) }
            val picker = compose.awaitStarted { shadowOf(activity).nextStartedActivityForResult }
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Returning the file Uri as the picker's result is what starts the upload.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
            // The picker launch is also in the started list; clearing it makes nextStartedActivity
            // below return the viewer intent.
            shadowOf(activity).clearNextStartedActivities()
            compose.waitForText("Genehmigung liegt vor")
            tap(hasText("Ansehen"))
            val view = compose.awaitStarted { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, view.action)
            // The viewer's URL is fetched over HTTP, and the bytes served must equal the uploaded
            // ones.
            assertArrayEquals(PDF, URL(view.dataString).readBytes())
            tap(hasText("Genehmigung löschen"))
            compose.onNode(hasText("Genehmigung löschen") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("Genehmigung fehlt")
        }
        val event = (runBlocking { TestBackend.container().adminRepository.getEvents(paradeId) } as ApiResult.Success).data.single()
        // The event itself survives the permit deletion, with hasPermit back to false.
        assertEquals(eventId to false, event.id to event.hasPermit)
    }

    /** Job 22: an upload link is generated, shared (ACTION_SEND in a chooser) and copied. */
    @Test
    fun generateShareAndCopyUploadLink() {
        paradeWithEvent("Umzug Link")
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            openEvents("Umzug Link")
            tap(hasText("Upload-Link erstellen"))
            // The expected link is the upload path followed by 48 lowercase hex characters.
            val link = Regex("https://webapp\\.example/upload/[0-9a-f]{48}")
            // The token is not known in advance, so the wait matches on the link's fixed prefix
            // only.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("https://webapp.example/upload/", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            tap(hasText("Teilen"))
            tap(hasText("Kopieren"))
            val activity = scenario.activity()
            // Sharing goes through a chooser wrapping an ACTION_SEND intent. Its text must be the
            // bare link, since matches tests the whole string.
            val chooser = compose.awaitStarted { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val url = send.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(url, link.matches(url))
            val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            // The clipboard must hold exactly the URL that was shared.
            assertEquals(url, clip.getItemAt(0).text.toString())
        }
    }

    // onActivity runs its block on the main thread and returns only when the block is done, so the
    // captured activity is set before the return.
    private fun ActivityScenario<MainActivity>.activity(): Activity {
        var activity: Activity? = null
        onActivity { activity = it }
        return activity!!
    }

    // Seeds a parade with one fixed-date event through the repositories and returns both ids.
    private fun paradeWithEvent(name: String): Pair<String, String> {
        val paradeId = newParade(name)
        val event = runBlocking { TestBackend.container().adminRepository.createEvent(paradeId, "Heimatverein", "2025-06-01T10:00:00Z") }
        return paradeId to (event as ApiResult.Success).data.id
    }

    // Waits for the node, then scrolls it into view before clicking, because the events screen
    // scrolls.
    private fun tap(matcher: SemanticsMatcher) {
        compose.waitForNode(matcher)
        compose.onNode(matcher).performScrollTo().performClick()
    }

    /** The edit and delete icons of the listed events, two per event in list order. */
    private fun eventIcons() = compose.onAllNodes(
        hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config } and
            hasAnySibling(hasText("Termine")),
    )

    // Returns null instead of throwing when the call fails, so the assertion reports a mismatch.
    private fun backendName(paradeId: String): String? =
        (runBlocking { TestBackend.container().adminRepository.getParade(paradeId) } as? ApiResult.Success)?.data?.name

    /** Logs in through the container, creates a parade (it becomes the active one) and returns its id. */
    private fun newParade(name: String, loggedOut: Boolean = false): String = runBlocking {
        val c = TestBackend.container()
        c.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD)
        val id = (c.paradeRepository.createParade(name) as ApiResult.Success).data.paradeId
        // Logging out after creation keeps the parade but ends the session.
        if (loggedOut) c.authRepository.logout()
        id
    }

    /** From the dashboard: into the active parade, then its menu's "Veranstaltungen". */
    private fun openEvents(name: String) {
        compose.clickText("Weiter zur Parade")
        compose.waitForText(name)
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.clickText("Veranstaltungen")
        // This subtitle appears once the events screen has loaded, so callers can act on it
        // straight away.
        compose.waitForText("Stammdaten, Termine und Genehmigungen")
    }
}
