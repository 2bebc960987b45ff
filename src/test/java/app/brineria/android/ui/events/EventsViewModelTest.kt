/*
 * Drives EventsViewModel directly against TestBackend. setUp logs in, creates a parade with one
 * leap-day event, builds the view model and waits until that event and the parade name have
 * loaded. Each test calls view-model methods, then uses settle to idle until the state meets a
 * condition. It then asserts on the state or on what the backend now stores.
 */
package app.brineria.android.ui.events

import app.brineria.android.TestBackend
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** EventsViewModel's rules against the stand-in backend: form checks, "new from previous", errors. */
@RunWith(RobolectricTestRunner::class)
class EventsViewModelTest {
    /**
     * The container is lazy, so it is first fetched after TestBackend.start in setUp.
     */
    private val container by lazy { TestBackend.container() }
    private lateinit var paradeId: String
    private lateinit var vm: EventsViewModel

    @Before fun setUp() {
        TestBackend.start()
        paradeId = runBlocking {
            container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD)
            val id = (container.paradeRepository.createParade("Umzug Regeln") as ApiResult.Success).data.paradeId
            // The start is 29 Feb with a +01:00 offset. The year-later copy must therefore both
            // move the day to 28 Feb and convert the time to UTC.
            container.adminRepository.createEvent(id, "Heimatverein", "2024-02-29T13:00:00+01:00", "2024-02-29T18:00:00Z")
            id
        }
        vm = EventsViewModel(paradeId, container.adminRepository, container.sessionStore)
        settle { vm.state.value.events.size == 1 && vm.state.value.paradeName != null }
    }

    @Test
    fun newFromPreviousIsAYearLaterAndTheFormIsChecked() {
        vm.startNewEvent()
        // 29 Feb 2024 (given with an offset) becomes 28 Feb 2025, written as UTC.
        assertEquals(EventFormState("Heimatverein", "2025-02-28T12:00:00Z", "2025-02-28T18:00:00Z"), vm.state.value.form)

        // A blank organiser is refused, and no save starts.
        vm.setVeranstalter("   ")
        vm.saveForm()
        assertFalse(vm.state.value.isSaving)
        // Padded input is stored trimmed.
        vm.setVeranstalter("  Schützenverein ")
        vm.saveForm()
        settle { !vm.state.value.isFormVisible && vm.state.value.events.size == 2 }
        // The new event comes first because the list is newest first.
        val created = vm.state.value.events.first()
        assertEquals(listOf("Schützenverein", "2025-02-28T12:00:00Z"), listOf(created.veranstalter, created.startTime))

        // Editing with the end removed clears the stored end.
        vm.startEdit(created)
        // Setting the end to null removes it, and the backend then reports endTime as null.
        vm.setEnd(null)
        vm.saveForm()
        settle { !vm.state.value.isFormVisible && backendEvents().first().endTime == null }
        // The edited event keeps first place and the original is unchanged.
        assertEquals(listOf("Schützenverein", "Heimatverein"), backendEvents().map { it.veranstalter })
    }

    @Test
    fun nameRulesAndBackendErrors() {
        vm.setNameInput("Umzug Regeln ")
        // After trimming, this name equals the current one, so it cannot be saved.
        assertFalse(vm.state.value.canSaveName)
        vm.setNameInput("  Umzug Neu ")
        vm.saveParadeName()
        settle { vm.state.value.paradeName == "Umzug Neu" }
        assertEquals("Umzug Neu", (runBlocking { container.adminRepository.getParade(paradeId) } as ApiResult.Success).data.name)

        val event = vm.state.value.events.single()
        // No permit was uploaded, so viewing reports the backend's 404 message and sets no URL.
        vm.viewPermit(event.id)
        settle { vm.state.value.error != null }
        assertEquals("Keine Genehmigung hochgeladen", vm.state.value.error)
        assertNull(vm.state.value.permitUrl)

        // The upload link toggles: a second request for the same event collapses it.
        vm.generateUploadLink(event.id)
        settle { vm.state.value.uploadLink != null }
        assertTrue(vm.state.value.uploadLink!!.url.startsWith("https://webapp.example/upload/"))
        vm.generateUploadLink(event.id)
        // The collapse is checked without settle, so it takes effect at once.
        assertNull(vm.state.value.uploadLink)

        // A refused save keeps the form and its values and reports the server's message.
        runBlocking { container.authRepository.logout() }
        // The view model must first see the logout before the refused save is tried.
        settle { vm.state.value.isLoggedIn == false }
        vm.startEdit(event)
        vm.setVeranstalter("Schützenverein")
        vm.saveForm()
        settle { vm.state.value.error == "Nicht angemeldet" }
        assertTrue(vm.state.value.isFormVisible && !vm.state.value.isSaving)
        assertEquals("Schützenverein", vm.state.value.form.veranstalter)
        // The refused save leaves the listed events as they were.
        assertEquals(listOf(event), vm.state.value.events)
    }

    private fun backendEvents(): List<ParadeEvent> =
        (runBlocking { container.adminRepository.getEvents(paradeId) } as ApiResult.Success).data

    /**
     * Idles until the condition holds, reading vm.state as it goes.
     */
    private fun settle(done: () -> Boolean) = idleUntil({ vm.state.value }, done)
}
