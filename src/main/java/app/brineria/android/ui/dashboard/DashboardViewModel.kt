/*
 * Holds the dashboard screen state in a StateFlow and sends one-time navigation events through a
 * buffered channel. Changes in the auth session and the active parade id from the repositories
 * flow into that state. Loading or creating parades calls the repository and records the loading
 * or creating flag, the parade data and any error message. Every change to the parade list or the
 * filters passes through withDerived, which keeps the visible list and the filter options in step
 * with the source data.
 */
package app.brineria.android.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.repo.AuthRepository
import app.brineria.android.data.repo.ParadeRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val paradeRepository: ParadeRepository,
    private val authRepository: AuthRepository,
    private val now: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    // receiveAsFlow gives each event to one collector once, and the buffer keeps sending from
    // suspending while no screen is collecting.
    private val _navEvents = Channel<DashboardNavEvent>(Channel.BUFFERED)
    val navEvents: Flow<DashboardNavEvent> = _navEvents.receiveAsFlow()

    init {
        viewModelScope.launch {
            authRepository.authSessionFlow
                .map { it?.user }
                .distinctUntilChanged()
                .collect { user ->
                    if (user != null) {
                        _state.update { it.copy(isLoggedIn = true, email = user.email) }
                        loadParades()
                    } else {
                        // Emptying parades goes through withDerived, so the visible list and the
                        // options are cleared as well.
                        _state.update {
                            it.copy(
                                isLoggedIn = false,
                                email = null,
                                parades = emptyList(),
                                isLoading = false,
                            ).withDerived()
                        }
                    }
                }
        }

        viewModelScope.launch {
            paradeRepository.activeParadeIdFlow.collect { activeId ->
                _state.update { it.copy(activeParadeId = activeId) }
            }
        }
    }

    fun loadParades() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            when (val result = paradeRepository.listParades()) {
                is ApiResult.Success -> _state.update {
                    it.copy(isLoading = false, parades = result.data.parades).withDerived()
                }
                is ApiResult.Error -> _state.update {
                    // Parades from the last successful load stay in place, so the derived lists
                    // need no recompute.
                    it.copy(isLoading = false, error = result.message)
                }
            }
        }
    }

    fun createParade(name: String) {
        val trimmed = name.trim()
        // Names that are blank after trimming are ignored, and so is a call made while a create is
        // already marked as running.
        if (trimmed.isEmpty() || _state.value.isCreating) return
        viewModelScope.launch {
            _state.update { it.copy(isCreating = true, error = null) }
            when (val result = paradeRepository.createParade(trimmed)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(isCreating = false) }
                    // isCreating is cleared before the event is sent, so the screen is no longer
                    // busy when it navigates.
                    _navEvents.send(DashboardNavEvent.OpenParade(result.data.paradeId))
                }
                is ApiResult.Error -> _state.update {
                    it.copy(isCreating = false, error = result.message)
                }
            }
        }
    }

    fun logout() {
        // The state is reset by the session collector when the session loses its user, not here.
        viewModelScope.launch { authRepository.logout() }
    }

    fun setSearchFilter(search: String) = updateFilters { it.copy(search = search) }

    fun setStatusFilter(status: StatusFilter) = updateFilters { it.copy(status = status) }

    fun setYearFilter(year: Int?) = updateFilters { it.copy(year = year) }

    fun setVeranstalterFilter(veranstalter: String?) =
        updateFilters { it.copy(veranstalter = veranstalter) }

    /** Clears the [DashboardUiState.error]. */
    fun dismissError() = _state.update { it.copy(error = null) }

    private fun updateFilters(transform: (DashboardFilters) -> DashboardFilters) {
        _state.update { it.copy(filters = transform(it.filters)).withDerived() }
    }

    /** Recomputes derived parade lists/options from the source data + filters. */
    private fun DashboardUiState.withDerived(): DashboardUiState = copy(
        visibleParades = ParadeFilter.visibleParades(parades, filters, now()),
        veranstalterOptions = ParadeFilter.veranstalterOptions(parades),
        yearOptions = ParadeFilter.yearOptions(parades),
    )
}
