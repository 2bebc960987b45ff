/*
 * Keeps the join form in a StateFlow that the change methods edit and join() reads. join() trims
 * the inputs and calls the repository inside viewModelScope. On success it clears the busy flag
 * and sends a Joined event. On error it stores a message instead. Navigation goes through a
 * channel rather than state, so each event reaches one collector once and is not replayed.
 */
package app.brineria.android.ui.join

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.repo.ParadeRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class JoinViewModel(
    private val paradeRepository: ParadeRepository,
    initialCode: String = "",
) : ViewModel() {

    private val _state = MutableStateFlow(JoinUiState(inviteCode = initialCode))
    val state: StateFlow<JoinUiState> = _state.asStateFlow()

    /**
     * Buffered, so send in join() normally does not wait for a collector, and queued events stay
     * until the screen collects them.
     */
    private val _navEvents = Channel<JoinNavEvent>(Channel.BUFFERED)
    val navEvents: Flow<JoinNavEvent> = _navEvents.receiveAsFlow()

    fun onInviteCodeChange(code: String) {
        _state.update { it.copy(inviteCode = code) }
    }

    /** Replaces the invite code unless the given code is blank. */
    fun setCode(code: String) {
        if (code.isNotBlank()) {
            _state.update { it.copy(inviteCode = code) }
        }
    }

    fun onDeviceNameChange(name: String) {
        _state.update { it.copy(deviceName = name) }
    }

    fun onRoleChange(role: JoinRole) {
        _state.update { it.copy(role = role) }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    fun join() {
        val current = _state.value
        val code = current.inviteCode.trim()
        val deviceName = current.deviceName.trim()
        // Checks the trimmed values, so padded input passes but whitespace-only input is rejected,
        // and a second call is ignored once isJoining is set.
        if (code.isEmpty() || deviceName.isEmpty() || current.isJoining) return

        viewModelScope.launch {
            _state.update { it.copy(isJoining = true, error = null) }
            // The observer shares the participant apiValue, so only isObserver tells the backend
            // apart, and the role comes from the snapshot read before launch.
            val result = paradeRepository.joinParade(
                inviteCode = code,
                deviceName = deviceName,
                participantRole = current.role.apiValue,
                isObserver = current.role == JoinRole.BEOBACHTER,
            )
            when (result) {
                is ApiResult.Success -> {
                    _state.update { it.copy(isJoining = false) }
                    _navEvents.send(JoinNavEvent.Joined(result.data.paradeId))
                }
                is ApiResult.Error -> {
                    _state.update {
                        it.copy(
                            isJoining = false,
                            error = result.joinErrorMessage(),
                        )
                    }
                }
            }
        }
    }

    private fun ApiResult.Error.joinErrorMessage(): String {
        // A 404 from the join call shows the fixed invalid-code text, and any other error shows
        // the message from the result unchanged.
        return if (code == 404) INVALID_CODE_MESSAGE else message
    }

    companion object {
        const val INVALID_CODE_MESSAGE =
            "Der eingegebene Einladungscode ist ungültig. Bitte überprüfe den Code und versuche es erneut."
    }
}
