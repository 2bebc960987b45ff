package app.brineria.android.ui.parade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.api.LiveUpdate
import app.brineria.android.data.model.LivePosition
import app.brineria.android.data.repo.AdminRepository
import app.brineria.android.data.repo.LiveRepository
import app.brineria.android.data.repo.ParadeRepository
import app.brineria.android.data.store.SessionStore
import app.brineria.android.data.tracking.TrackingController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Detail + live screen for parade [paradeId].
 * Live map with a 30 s stale-clock tick by default. Tracking itself
 * lives in [TrackingController]; this ViewModel observes it and drives
 * start/stop. The time source and refresh intervals are injectable.
 */
class ParadeViewModel(
    private val paradeId: String,
    private val paradeRepository: ParadeRepository,
    private val adminRepository: AdminRepository,
    private val liveRepository: LiveRepository,
    private val sessionStore: SessionStore,
    private val trackingController: TrackingController,
    internal val now: () -> Long = { System.currentTimeMillis() },
    internal val clockTickMillis: Long = 30_000L,
    internal val liveRouteRefreshMillis: Long = 60_000L,
) : ViewModel() {

    // nowMillis is seeded at construction so stale ages are computed before startLive runs its
    // first tick.
    private val _state = MutableStateFlow(ParadeUiState(nowMillis = now()))
    val state: StateFlow<ParadeUiState> = _state.asStateFlow()

    // Events go through a channel rather than state, so each exit is delivered once and is not
    // replayed to a new collector.
    private val _navEvents = Channel<ParadeNavEvent>(Channel.BUFFERED)
    val navEvents: Flow<ParadeNavEvent> = _navEvents.receiveAsFlow()

    private var liveJob: Job? = null

    init {
        loadDetail()
        loadPlannedRoute()
        loadPosten()
        loadLiveRoute()

        viewModelScope.launch {
            sessionStore.observerModeFlow.collect { isObserver ->
                _state.update { it.copy(isObserver = isObserver) }
            }
        }
        viewModelScope.launch {
            sessionStore.deviceIdFlow.collect { deviceId ->
                _state.update { it.copy(ownDeviceId = deviceId) }
            }
        }
        viewModelScope.launch {
            // True only when this device is the creator and the shown parade is the active one.
            sessionStore.isCreatorFlow
                .combine(sessionStore.activeParadeIdFlow) { isCreator, activeParadeId ->
                    isCreator && activeParadeId == paradeId
                }
                .collect { isCreatorActive -> _state.update { it.copy(isCreatorLocal = isCreatorActive) } }
        }
        viewModelScope.launch {
            trackingController.isTracking.collect { tracking ->
                _state.update { it.copy(isTracking = tracking) }
            }
        }
    }

    /** Starts the live stream, the stale-clock tick and the periodic live-route refresh. Does nothing while already running. */
    fun startLive() {
        // A second call while the job is running would start a duplicate stream and duplicate
        // timers.
        if (liveJob?.isActive == true) return
        // The three children run inside one parent job, so cancelling liveJob in stopLive stops
        // the stream, the tick and the refresh together.
        liveJob = viewModelScope.launch {
            launch {
                liveRepository.live(paradeId).collect { update ->
                    _state.update { applyLiveUpdate(it, update) }
                }
            }
            launch {
                // The tick updates nowMillis before the first delay, so the stale clock is current
                // as soon as live starts, then every clockTickMillis.
                while (isActive) {
                    _state.update { it.copy(nowMillis = now()) }
                    delay(clockTickMillis)
                }
            }
            launch {
                while (isActive) {
                    // The delay comes first because init already loaded the live route once, so
                    // the first refresh waits a full interval (60 s by default).
                    delay(liveRouteRefreshMillis)
                    loadLiveRoute()
                }
            }
        }
    }

    /** Stops the live stream. */
    fun stopLive() {
        liveJob?.cancel()
        liveJob = null
    }

    fun toggleTracking() {
        // Decides from the last observed tracking state, which follows
        // trackingController.isTracking through the collector started in init.
        if (_state.value.isTracking) trackingController.stop() else trackingController.start(paradeId)
    }

    /** Deletes the parade; on success stops tracking and exits, on error shows the message. */
    fun deleteParade() {
        // Guards against a double tap; a busy delete or leave blocks both actions until isBusy is
        // cleared.
        if (_state.value.isBusy) return
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, error = null) }
            when (val result = paradeRepository.delete(paradeId)) {
                is ApiResult.Success -> {
                    // Tracking only stops after the server confirms the delete; on error the
                    // device keeps tracking.
                    trackingController.stop()
                    _state.update { it.copy(isBusy = false) }
                    // The buffered channel keeps the exit event if no collector is attached yet,
                    // so navigation is not lost across a configuration change.
                    _navEvents.send(ParadeNavEvent.Exited)
                }
                is ApiResult.Error -> _state.update { it.copy(isBusy = false, error = result.message) }
            }
        }
    }

    /**
     * Stops tracking, deletes the own device, then leaves the active parade;
     * the parade is left even if the device delete fails.
     */
    fun leaveParade() {
        if (_state.value.isBusy) return
        viewModelScope.launch {
            _state.update { it.copy(isBusy = true, error = null) }
            // Tracking is stopped before the device delete, so no position is sent for a device
            // that is being removed.
            trackingController.stop()
            // Reads the device id from state at this moment; if deviceIdFlow has not emitted yet,
            // no device delete is attempted. The result is ignored, so a failed delete still
            // leaves the parade.
            _state.value.ownDeviceId?.let { adminRepository.deleteDevice(it) }
            paradeRepository.leaveActiveParade()
            _state.update { it.copy(isBusy = false) }
            _navEvents.send(ParadeNavEvent.Exited)
        }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    private fun loadDetail() {
        viewModelScope.launch {
            when (val result = paradeRepository.getDetail(paradeId)) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        paradeName = result.data.name,
                        inviteCode = result.data.inviteCode,
                        creatorDeviceId = result.data.creatorDeviceId,
                        isOwner = result.data.isOwner,
                    )
                }
                is ApiResult.Error -> _state.update { it.copy(error = result.message) }
            }
        }
    }

    private fun loadPlannedRoute() {
        viewModelScope.launch {
            // A failed or empty planned-route load is ignored and keeps the previous points
            // without setting error.
            adminRepository.getPlannedRoute(paradeId).getOrNull()?.route?.let { route ->
                _state.update {
                    it.copy(plannedRoutePoints = route.routePoints, plannedWaypoints = route.waypoints)
                }
            }
        }
    }

    private fun loadPosten() {
        viewModelScope.launch {
            val posten = adminRepository.getCentralPositions(paradeId).getOrNull() ?: return@launch
            _state.update { it.copy(postenPositions = posten) }
        }
    }

    private fun loadLiveRoute() {
        viewModelScope.launch {
            val liveRoute = adminRepository.getLiveRoute(paradeId).getOrNull() ?: return@launch
            // A response with no route clears the live line to an empty list instead of keeping
            // stale points.
            _state.update { it.copy(liveOsrmRoutePoints = liveRoute.route?.routePoints.orEmpty()) }
        }
    }
}

internal val RolePriority = mapOf("start" to 1, "middle" to 2, "end" to 3, "participant" to 4, "creator" to 5)

/**
 * Pure fold of a live-update frame into the screen state. Exposed so the merge contract is
 * unit-testable without standing up the ViewModel/coroutine machinery.
 */
fun applyLiveUpdate(state: ParadeUiState, update: LiveUpdate): ParadeUiState = when (update) {
    is LiveUpdate.PositionsSnapshot -> state.copy(positions = withNewer(state.positions, update.positions))
    is LiveUpdate.Position -> state.copy(positions = withNewer(state.positions, listOf(update.position)))
    is LiveUpdate.DevicesSnapshot -> state.copy(devices = update.devices)
    is LiveUpdate.DeviceChange -> {
        // A delete also drops that device's position below, so no marker outlives its device.
        val devices = if (update.type == "delete") {
            state.devices.filter { it.id != update.device.id }
        } else if (state.devices.any { it.id == update.device.id }) {
            state.devices.map { if (it.id == update.device.id) update.device else it }
        } else {
            // An unknown id is appended at the end, so this branch works as an upsert.
            state.devices + update.device
        }
        state.copy(
            devices = devices,
            positions = if (update.type == "delete") state.positions - update.device.id else state.positions,
        )
    }
}

/** Merge `incoming` into `current` per device; an incoming fix only loses to a strictly newer existing one. */
private fun withNewer(current: Map<String, LivePosition>, incoming: List<LivePosition>): Map<String, LivePosition> {
    // Returns the same map instance, so an empty frame leaves positions unchanged.
    if (incoming.isEmpty()) return current
    val merged = current.toMutableMap()
    for (p in incoming) {
        val existing = merged[p.deviceId]
        // Ties go to the incoming fix (>=), so a resent fix with an equal timestamp still replaces
        // the stored one.
        if (existing == null || p.timestamp >= existing.timestamp) merged[p.deviceId] = p
    }
    return merged
}

/** German relative age of a position timestamp ("gerade eben" / "vor X Min|Std|Tag(en)"); null if unparseable. */
fun formatRelativeTime(timestampIso: String, nowMillis: Long): String? {
    val then = parseTimestamp(timestampIso)?.toEpochMilli() ?: return null
    // Clamped at zero so a timestamp ahead of the local clock reads as "gerade eben" instead of a
    // negative age.
    val seconds = ((nowMillis - then) / 1000).coerceAtLeast(0)
    return when {
        seconds < 60 -> "gerade eben"
        seconds < 3600 -> "vor ${seconds / 60} Min"
        seconds < 86_400 -> "vor ${seconds / 3600} Std"
        else -> {
            // Integer division rounds down: 90,000 s gives 1 day ("vor 1 Tag"), 172,800 s gives
            // "vor 2 Tagen".
            val days = seconds / 86_400
            if (days == 1L) "vor 1 Tag" else "vor $days Tagen"
        }
    }
}

/**
 * Tries a string with an explicit offset first, then a plain UTC instant; anything else yields
 * null.
 */
private fun parseTimestamp(iso: String): Instant? = try {
    OffsetDateTime.parse(iso).toInstant()
} catch (e: Exception) {
    try { Instant.parse(iso) } catch (e2: Exception) { null }
}
