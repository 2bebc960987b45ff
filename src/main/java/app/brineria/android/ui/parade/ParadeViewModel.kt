package app.brineria.android.ui.parade

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brineria.android.data.api.ApiResult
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
                .collect { isCreatorActive -> _state.update { it.copy(isCreatorActive = isCreatorActive) } }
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
                    _state.update { it.applyLiveUpdate(update) }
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
            _state.update { it.copy(isBusy = true, errorMessage = null) }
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
                is ApiResult.Error -> _state.update { it.copy(isBusy = false, errorMessage = result.message) }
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
            _state.update { it.copy(isBusy = true, errorMessage = null) }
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
        _state.update { it.copy(errorMessage = null) }
    }

    private fun loadDetail() {
        viewModelScope.launch {
            when (val result = paradeRepository.getDetail(paradeId)) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        name = result.data.name,
                        inviteCode = result.data.inviteCode,
                        creatorDeviceId = result.data.creatorDeviceId,
                        isOwner = result.data.isOwner,
                    )
                }
                is ApiResult.Error -> _state.update { it.copy(errorMessage = result.message) }
            }
        }
    }

    private fun loadPlannedRoute() {
        viewModelScope.launch {
            // A failed or empty planned-route load is ignored and keeps the previous points
            // without setting errorMessage.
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
            _state.update { it.copy(posten = posten) }
        }
    }

    private fun loadLiveRoute() {
        viewModelScope.launch {
            val liveRoute = adminRepository.getLiveRoute(paradeId).getOrNull() ?: return@launch
            // A response with no route clears the live line to an empty list instead of keeping
            // stale points.
            _state.update { it.copy(liveRoutePoints = liveRoute.route?.routePoints.orEmpty()) }
        }
    }
}
