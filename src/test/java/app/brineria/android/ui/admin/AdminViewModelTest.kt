package app.brineria.android.ui.admin

import androidx.lifecycle.viewModelScope
import app.brineria.android.TestBackend
import app.brineria.android.data.model.LatLng
import app.brineria.android.idleUntil
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * AdminViewModel's input checks, with the app's real AdminRepository/ApiClient against the stand-in
 * backend. A refused action never starts its request: isCalculating / isBusy would be set at once.
 */
@RunWith(RobolectricTestRunner::class)
class AdminViewModelTest {
    private val a = LatLng(49.00, 8.40)
    private val b = LatLng(49.01, 8.41)
    private lateinit var paradeId: String
    private lateinit var creatorDevice: String
    private lateinit var vm: AdminViewModel

    @Before fun setUp() {
        TestBackend.start()
        val container = TestBackend.container()
        runBlocking {
            container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD)
            container.paradeRepository.createParade("Regeln").getOrNull()!!.let { paradeId = it.paradeId; creatorDevice = it.deviceId }
        }
        vm = AdminViewModel(paradeId, container.adminRepository)
        await { it.creatorDeviceId != null } // the first loads, so none lands late over a later one
    }

    @Test
    fun routeEditorRules() {
        vm.onMapTap(a) // no edit mode: the map is display-only
        assertTrue(vm.state.value.editWaypoints.isEmpty())
        vm.setMapMode(MapEditMode.WAYPOINTS)
        vm.onMapTap(a)
        vm.calculateRoute() // fewer than two waypoints: refused
        assertFalse(vm.state.value.isCalculating)
        vm.saveRoute() // nothing calculated yet: tapped waypoints alone are never saved
        assertFalse(vm.state.value.isBusy)

        vm.onMapTap(b)
        vm.calculateRoute()
        await { it.previewRoute.isNotEmpty() }
        assertEquals(OSRM_FALLBACK_NOTICE, vm.state.value.notice) // the stand-in answers "fallback"
        vm.moveWaypoint(1, 1) // no move keeps the preview
        vm.moveWaypoint(0, 5)
        assertEquals(listOf(a, b) to true, vm.state.value.let { it.editWaypoints to it.previewRoute.isNotEmpty() })
        vm.moveWaypoint(0, 1) // a real change discards it
        assertEquals(listOf(b, a) to true, vm.state.value.let { it.editWaypoints to it.previewRoute.isEmpty() })
        assertNull(runBlocking { TestBackend.otherClient("zuschauer").getPlannedRoute(paradeId) }.getOrNull()!!.route)
    }

    @Test
    fun postenAndDeviceInputChecks() {
        vm.confirmNewPosten("Brunnen", "") // no tapped place: nothing to save
        assertFalse(vm.state.value.isBusy)
        vm.setMapMode(MapEditMode.POSTEN)
        vm.onMapTap(a)
        vm.setMapMode(MapEditMode.NONE) // leaving Posten mode drops the tapped place
        assertNull(vm.state.value.pendingPosten)

        vm.setMapMode(MapEditMode.POSTEN)
        vm.onMapTap(a)
        vm.confirmNewPosten("  ", " ") // empty name: numbered default, empty description: none
        await { it.posten.size == 1 }
        val created = vm.state.value.posten.single()
        assertEquals(listOf("Posten 1", null, a.lat, a.lng), listOf(created.name, created.description, created.latitude, created.longitude))

        vm.updatePosten(created.id, " ", "Am Tor") // empty name keeps the current one
        await { it.posten.single().description == "Am Tor" }
        assertEquals("Posten 1", vm.state.value.posten.single().name)
        vm.updatePosten("unbekannt", "X", "") // unknown Posten: no request
        assertFalse(vm.state.value.isBusy)

        vm.renameDevice(creatorDevice, "   ") // blank device name: no request
        assertFalse(vm.state.value.isBusy)
        vm.deleteDevice("fehlt") // a refused write reports the server's message
        await { it.error != null }
        assertEquals("Gerät nicht gefunden" to false, vm.state.value.let { it.error to it.isBusy })
    }

    /** Waits until no load or write of the view model runs and the state satisfies [done]. */
    private fun await(done: (AdminUiState) -> Boolean) =
        idleUntil({ vm.state.value }) { vm.viewModelScope.coroutineContext.job.children.none { it.isActive } && done(vm.state.value) }
}
