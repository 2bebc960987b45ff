/*
 * Drives MainActivity through the dashboard, login and join flows against TestBackend. Each test
 * prepares parades through a second ApiClient signed in as the organiser, launches the activity
 * from the launcher or a VIEW intent, and waits for its German texts. It then checks the backend
 * or the app's session store. Random tags keep parade names apart, since all tests share one
 * backend per JVM.
 */
package app.brineria.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.CreateParadeResponse
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2–7 and 9: the dashboard, login and join screens from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    /**
     * Empty rule: ActivityScenario launches the activity, and the rule only drives its Compose
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var container: AppContainer

    @Before fun backend() {
        TestBackend.start()
        // Read right after TestBackend.start, the order TestBackend asks for.
        container = TestBackend.container()
        signOut()
    }

    /** The session DataStore outlives one test's application: each test starts and ends signed out, with no active parade. */
    @After fun signOut() = runBlocking { container.authRepository.logout(); container.sessionStore.clearActiveParade() }

    @Test
    fun organiserLogsInAndSeesOwnParades() {
        val name = "Login-Umzug ${tag()}"
        // Made by the organiser client, so the dashboard can only show it after loading it from
        // the backend once signed in.
        runBlocking { organiser().newParade(name) }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.tap("Anmelden")
            compose.waitForText("Passwort")
            // The second tap submits the form empty, which must be rejected with the hint below.
            compose.tap("Anmelden")
            compose.waitForText("Bitte E-Mail und Passwort eingeben.")
            compose.type("E-Mail", TestBackend.ORGANISER)
            compose.type("Passwort", "falsch")
            compose.tap("Anmelden")
            compose.waitForText("E-Mail oder Passwort falsch")
            // A rejected login must store no session.
            assertNull(runBlocking { container.sessionStore.authSession() })
            // type replaces the whole field, so this overwrites the wrong password rather than
            // appending to it.
            compose.type("Passwort", TestBackend.PASSWORD)
            compose.tap("Anmelden")
            compose.waitForText("Abmelden")
            compose.waitForText(name)
        }
    }

    @Test
    fun logoutClearsTheSession() {
        // Logged in through the app's own repository, so the dashboard opens signed in.
        runBlocking { container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD) }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.tap("Abmelden")
            compose.waitForText("Melde dich an, um deine Paraden zu sehen und neue anzulegen.")
            assertNull(runBlocking { container.sessionStore.authSession() })
        }
    }

    @Test
    fun ownParadesAreFilteredBySearchOrganiserYearAndStatus() {
        // Two parades share this tag; the third gets a fresh one, so searching the tag should drop
        // it.
        val tag = tag()
        val api = organiser()
        val upcoming = "Zukunft $tag"
        val past = "Vergangen $tag"
        val other = "Anderer Umzug ${tag()}"
        runBlocking {
            // Each tagged parade gets one event naming a tagged organiser, one far in the future
            // and one in the past; the third parade has none.
            api.createEvent(api.newParade(upcoming).paradeId, "Narrenzunft $tag", "2099-02-11T14:00:00Z", null)
            api.createEvent(api.newParade(past).paradeId, "Schützen $tag", "2019-03-04T10:00:00Z", null)
            api.newParade(other)
            container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD)
        }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.waitForText(other)
            compose.type("Paraden suchen", tag)
            // has matches substrings, so the search must hide the third name while both tagged
            // names stay.
            compose.waitUntil(10_000) { !compose.has(other) }
            assertTrue(compose.has(upcoming) && compose.has(past))

            compose.pick("Alle Veranstalter", "Narrenzunft $tag")
            compose.waitUntil(10_000) { !compose.has(past) }
            assertTrue(compose.has(upcoming))
            // The dropdown now shows the chosen value, so it is reset by picking from there; the
            // year filter is then tested alone.
            compose.pick("Narrenzunft $tag", "Alle Veranstalter")

            compose.pick("Alle Jahre", "2019")
            compose.waitUntil(10_000) { !compose.has(upcoming) }
            assertTrue(compose.has(past))
            compose.pick("2019", "Alle Jahre")

            // Anstehend must hide the past parade and keep the upcoming one.
            compose.pick("Alle", "Anstehend")
            compose.waitUntil(10_000) { !compose.has(past) }
            assertTrue(compose.has(upcoming))
        }
    }

    @Test
    fun createdParadeOpensItsParadeScreen() {
        val name = "Neu ${tag()}"
        runBlocking { container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD) }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.type("Name der Parade", name)
            compose.tap("Parade anlegen")
            compose.waitForText("Standort teilen")
            // single fails unless exactly one of the organiser's parades has this tagged name.
            val created = runBlocking { organiser().listParades().getOrNull()!!.parades.single { it.name == name } }
            compose.waitForText(created.inviteCode!!)
            // Creating also makes it the app's active parade.
            assertEquals(created.id, runBlocking { container.sessionStore.activeParadeIdFlow.first() })
            // Back on the dashboard, "Meine Paraden" lists it (the name field still holds the typed name).
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Excluding nodes with a set-text action skips the name field, so only the list entry
            // can satisfy the wait.
            compose.waitForNode(hasText(name) and !hasSetTextAction())
        }
    }

    @Test
    fun joinWithCodeNameAndRoleOpensTheParade() {
        val name = "Beitritt ${tag()}"
        val api = organiser()
        val parade = runBlocking { api.newParade(name) }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.type("Einladungscode", parade.inviteCode)
            compose.tap("Beitreten")
            compose.type("Gerätename", "Schlusslicht")
            // Role option Ende; the check below expects the backend to store it as end.
            compose.tap("Ende")
            compose.tap("Beitreten")
            compose.waitForText("Standort teilen")
            compose.waitForText(name)
            val devices = runBlocking { api.getDevices(parade.paradeId).getOrNull()!! }
            assertTrue(devices.any { it.name == "Schlusslicht" && it.role == "end" })
        }
    }

    @Test
    fun joinLinkOpensTheJoinScreenWithItsCode() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Resolving the VIEW intent through the package manager makes it explicit only if the
        // manifest accepts the link; !! fails the test otherwise.
        fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).let {
            it.setClassName(context, context.packageManager.resolveActivity(it, 0)!!.activityInfo.name)
        }
        ActivityScenario.launch<MainActivity>(link("https://parade.example/join/PFAD2345")).use { scenario ->
            compose.waitForText("Gerätename")
            compose.waitForText("PFAD2345")
            // The activity runs already (singleTop): the system hands the next link to onNewIntent.
            // (ActivityScenario tracks its activity by the start intent, which onNewIntent replaces.)
            scenario.onActivity {
                val started = it.intent
                // onNewIntent is protected on Activity, so reflection reaches it; onActivity runs
                // the call on the main thread.
                Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                    .apply { isAccessible = true }.invoke(it, link("https://www.parade.example/?join=FRAGE678"))
                it.intent = started
            }
            compose.waitForText("FRAGE678")
        }
    }

    @Test
    fun activeParadeIsResumedFromTheDashboard() {
        val name = "Weiter ${tag()}"
        runBlocking {
            val parade = organiser().newParade(name)
            // Joined through the app's own repository, so the dashboard has this parade to resume.
            container.paradeRepository.joinParade(parade.inviteCode, "Mittendrin", "participant")
        }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.tap("Weiter zur Parade")
            compose.waitForText("Standort teilen")
            compose.waitForText(name)
        }
    }

    private fun tag() = UUID.randomUUID().toString().take(6)

    /** A second phone signed in as the organiser, to prepare parades and read the backend. */
    private fun organiser(): ApiClient = runBlocking {
        // Logs in with a token-less client, then returns one carrying the access token; !! fails
        // the test if login fails.
        val session = TestBackend.otherClient("organiser-phone").login(TestBackend.ORGANISER, TestBackend.PASSWORD)
        TestBackend.otherClient("organiser-phone", session.getOrNull()!!.accessToken)
    }

    private suspend fun ApiClient.newParade(name: String): CreateParadeResponse =
        (createParade(name) as ApiResult.Success).data

    private fun ComposeTestRule.type(label: String, value: String) {
        waitForText(label)
        waitForIdle()
        // Takes the first editable node with that label; a failed scroll is ignored, since nodes
        // outside a scrollable parent cannot scroll.
        onAllNodes(hasText(label) and hasSetTextAction()).onFirst().apply { runCatching { performScrollTo() } }
            .performTextReplacement(value)
    }

    /** Opens the dropdown showing [current] and picks [choice]. */
    private fun ComposeTestRule.pick(current: String, choice: String) {
        // For example, picking Alle Jahre and 2019 taps the dropdown showing Alle Jahre, then the
        // menu item 2019.
        tap(current)
        tap(choice)
    }
}
