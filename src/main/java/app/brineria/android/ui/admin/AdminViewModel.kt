/*
 * Provides admin helpers: the role ranking used for sorting devices, the notice text for fallback
 * routes, a waypoint reorder function, and the view model of the admin screen.
 */
package app.brineria.android.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.LatLng
import app.brineria.android.data.repo.AdminRepository
import app.brineria.android.data.store.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A lower number sorts first. Roles missing here rank 99 in sortedDevices.
 */
internal val RolePriority = mapOf(
    "start" to 1, "middle" to 2, "end" to 3, "participant" to 4, "creator" to 5,
)

/** Shown when street routing fails and a straight fallback is built. */
const val OSRM_FALLBACK_NOTICE =
    "Die Straßenführung konnte nicht berechnet werden — die Route verbindet die Wegpunkte direkt."

/**
 * Moves the waypoint at [from] to [to], returning a fresh list.
 * Out-of-range or identity moves leave the list untouched.
 */
fun movedWaypoints(waypoints: List<LatLng>, from: Int, to: Int): List<LatLng> {
    if (from == to || from !in waypoints.indices || to !in waypoints.indices) return waypoints
    // Removing first and then inserting puts the item at index to in the result. For example,
    // moving 0 to 2 in [A,B,C] gives [B,C,A].
    return waypoints.toMutableList().also { it.add(to, it.removeAt(from)) }
}

/**
 * Organizer area: device management, the central Posten list and the planned
 * route (map editor + backend calculation).
 */
class AdminViewModel(
    private val paradeId: String,
    private val adminRepository: AdminRepository,
    sessionStore: SessionStore? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(AdminUiState())
    val state: StateFlow<AdminUiState> = _state.asStateFlow()

    init {
        // All loads start in parallel and finish in any order; each updates only its own fields.
        loadParade()
        loadDevices()
        loadPosten()
        loadRoute()
        loadAssignments()
        sessionStore?.let { store ->
            viewModelScope.launch {
                // The collector lives as long as viewModelScope, keeping ownDeviceId in step with the
                // session store.
                store.deviceIdFlow.collect { id -> _state.update { it.copy(ownDeviceId = id) } }
            }
        }
    }

    // ---- Devices ---------------------------------------------------------

    fun renameDevice(deviceId: String, name: String) {
        val trimmed = name.trim()
        // An empty or whitespace-only name is ignored without a request.
        if (trimmed.isEmpty()) return
        write({ adminRepository.renameDevice(deviceId, trimmed) }) { loadDevices() }
    }

    fun setDeviceRole(deviceId: String, role: String) {
        write({ adminRepository.setDeviceRole(deviceId, role) }) { loadDevices() }
    }

    fun deleteDevice(deviceId: String) {
        write({ adminRepository.deleteDevice(deviceId) }) { loadDevices() }
    }

    /** Saves the position assignment of a device. */
    fun saveAssignments(deviceId: String, positionIds: List<String>) {
        write({ adminRepository.saveDevicePositions(deviceId, positionIds, paradeId) }) {
            // The local map is patched instead of reloaded, replacing any earlier entry for this
            // device with the list that was just saved.
            _state.update { it.copy(assignments = it.assignments + (deviceId to positionIds)) }
        }
    }

    // ---- Map / route editor ---------------------------------------------

    fun setMapMode(mode: MapEditMode) =
        _state.update { it.copy(mapMode = mode, pendingPosten = if (mode == MapEditMode.POSTEN) it.pendingPosten else null) }

    /** Tap on the map depending on the current edit mode. */
    fun onMapTap(location: LatLng) {
        when (_state.value.mapMode) {
            MapEditMode.WAYPOINTS ->
                _state.update {
                    // Any change to the waypoints discards the preview, because it no longer
                    // matches them and must not be saved as is.
                    it.copy(editWaypoints = it.editWaypoints + location, previewRoute = emptyList())
                }
            MapEditMode.POSTEN ->
                _state.update { it.copy(pendingPosten = location) }
            MapEditMode.NONE -> Unit
        }
    }

    /** Start editing the saved route again — its waypoints become editable. */
    fun editSavedRoute() = _state.update {
        it.copy(
            editWaypoints = it.savedRoute?.waypoints ?: emptyList(),
            previewRoute = emptyList(),
            mapMode = MapEditMode.WAYPOINTS,
        )
    }

    /** Removes a single waypoint marker and discards the preview. */
    fun removeWaypoint(index: Int) = _state.update { state ->
        if (index !in state.editWaypoints.indices) return@update state
        state.copy(
            editWaypoints = state.editWaypoints.filterIndexed { i, _ -> i != index },
            previewRoute = emptyList(),
        )
    }

    /** Moves a waypoint from one index to another in the list. */
    fun moveWaypoint(from: Int, to: Int) = _state.update { state ->
        val moved = movedWaypoints(state.editWaypoints, from, to)
        // movedWaypoints returns the same list instance when nothing moves, so an unchanged list
        // keeps the current state and the preview is not thrown away.
        if (moved === state.editWaypoints) state
        else state.copy(editWaypoints = moved, previewRoute = emptyList())
    }

    /** Calculate the street route for the tapped waypoints (preview, not saved). */
    fun calculateRoute() {
        val waypoints = _state.value.editWaypoints
        // A route needs at least two waypoints; the isCalculating check keeps repeated taps from
        // starting parallel calculations.
        if (waypoints.size < 2 || _state.value.isCalculating) return
        viewModelScope.launch {
            _state.update { it.copy(isCalculating = true, error = null) }
            when (val result = adminRepository.calculateRoute(waypoints)) {
                is ApiResult.Success -> _state.update {
                    // A route counts as a fallback when the backend reports status "fallback" or
                    // sends any message at all; the coordinates are still shown as the preview in
                    // that case.
                    val fallback = result.data.status == "fallback" || result.data.message != null
                    it.copy(
                        previewRoute = result.data.coordinates,
                        isCalculating = false,
                        notice = if (fallback)
                            OSRM_FALLBACK_NOTICE
                        else null,
                    )
                }
                is ApiResult.Error -> _state.update {
                    it.copy(isCalculating = false, error = result.message)
                }
            }
        }
    }

    /** Persist the previewed route. */
    fun saveRoute() {
        // The snapshot is taken before the write starts, so the saved route is the preview and
        // waypoints present at tap time, even if the draft changes while the request runs.
        val snapshot = _state.value
        // Without a calculated preview there is nothing to persist; tapped waypoints alone are
        // never saved.
        if (snapshot.previewRoute.isEmpty()) return
        write({
            adminRepository.savePlannedRoute(
                paradeId, snapshot.previewRoute, snapshot.editWaypoints)
        }) {
            _state.update {
                it.copy(
                    editWaypoints = emptyList(),
                    previewRoute = emptyList(),
                    mapMode = MapEditMode.NONE,
                    notice = "Die Route wurde erfolgreich gespeichert.",
                )
            }
            // The saved route is reloaded from the backend instead of built from the preview, so
            // savedRoute reflects what the server stored.
            loadRoute()
        }
    }

    /** Discard the editing draft (without saving). */
    fun discardRouteEditing() = _state.update {
        it.copy(editWaypoints = emptyList(), previewRoute = emptyList(), mapMode = MapEditMode.NONE)
    }

    fun deleteRoute() = write({ adminRepository.deletePlannedRoute(paradeId) }) {
        _state.update {
            // savedRoute is cleared right away so the map drops the route before the reload
            // answers.
            it.copy(savedRoute = null, editWaypoints = emptyList(), previewRoute = emptyList(), mapMode = MapEditMode.NONE)
        }
        loadRoute()
    }

    // ---- Posten ----------------------------------------------------------

    /** Save the pending marker as a new central Posten. */
    fun confirmNewPosten(name: String, description: String) {
        val pending = _state.value.pendingPosten ?: return
        // A blank name becomes a numbered default, e.g. with 3 Posten loaded the new one is named
        // "Posten 4".
        val finalName = name.trim().ifEmpty { "Posten ${_state.value.posten.size + 1}" }
        write({
            adminRepository.createCentralPosition(
                paradeId, finalName, pending.lat, pending.lng, description.trim().ifEmpty { null })
        }) {
            _state.update { it.copy(pendingPosten = null) }
            loadPosten()
        }
    }

    fun cancelNewPosten() = _state.update { it.copy(pendingPosten = null) }

    fun updatePosten(id: String, name: String, description: String) {
        // An id not found in the loaded list is ignored without a request.
        val current = _state.value.posten.find { it.id == id } ?: return
        write({
            adminRepository.updateCentralPosition(
                id,
                name.trim().ifEmpty { current.name?.takeIf { it.isNotBlank() } ?: "Position" },
                current.latitude, current.longitude,
                description.trim().ifEmpty { null })
        }) { loadPosten() }
    }

    fun deletePosten(id: String) = write({ adminRepository.deleteCentralPosition(id) }) { loadPosten() }

    // ---- shared helpers ----------------------------------------------------

    fun dismissMessages() = _state.update { it.copy(error = null, notice = null) }

    /** Runs a write request; calls [onSuccess] once it succeeded. */
    private fun write(block: suspend () -> ApiResult<*>, onSuccess: () -> Unit) {
        // Only one write runs at a time: a second call while isBusy is set is dropped silently,
        // not queued, and its onSuccess never runs.
        if (_state.value.isBusy) return
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, error = null) }
            when (val result = block()) {
                is ApiResult.Success -> {
                    _state.update { it.copy(isBusy = false) }
                    onSuccess()
                }
                is ApiResult.Error -> _state.update {
                    it.copy(isBusy = false, error = result.message)
                }
            }
        }
    }

    private fun loadDevices() {
        viewModelScope.launch {
            when (val result = adminRepository.getDevices(paradeId)) {
                is ApiResult.Success -> _state.update { it.copy(devices = result.data) }
                is ApiResult.Error -> _state.update { it.copy(error = result.message) }
            }
        }
    }

    private fun loadParade() {
        viewModelScope.launch {
            // Read failures here are ignored and leave the previous state; only loadDevices
            // reports its error to the user.
            adminRepository.getParade(paradeId).getOrNull()?.let { parade ->
                _state.update { it.copy(creatorDeviceId = parade.creatorDeviceId) }
            }
        }
    }

    private fun loadAssignments() {
        viewModelScope.launch {
            adminRepository.getDevicePositions(paradeId).getOrNull()?.let { assignments ->
                _state.update { it.copy(assignments = assignments) }
            }
        }
    }

    private fun loadPosten() {
        viewModelScope.launch {
            adminRepository.getCentralPositions(paradeId).getOrNull()?.let { posten ->
                _state.update { it.copy(posten = posten) }
            }
        }
    }

    private fun loadRoute() {
        viewModelScope.launch {
            adminRepository.getPlannedRoute(paradeId).getOrNull()?.let { response ->
                _state.update { it.copy(savedRoute = response.route) }
            }
        }
    }
}
