/*
 * Holds the login form in a StateFlow that the screen collects, replacing one field per edit
 * through update, and runs the login request in viewModelScope. login checks the input locally,
 * marks the request as running, awaits AuthRepository.login and then either clears the running
 * flag and sends a one-shot event or stores the returned message as the error.
 */
package app.brineria.android.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.repo.AuthRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The defaults describe an empty, idle form with no error, which is the ViewModel's starting
 * state.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isLoggingIn: Boolean = false,
    val error: String? = null,
)

/**
 * Email/password login. On success [AuthRepository.login] stores the session and
 * [LoginNavEvent.LoggedIn] is sent; on failure the server's message is shown.
 */
class LoginViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = _state.asStateFlow()

    /**
     * A channel rather than state delivers LoggedIn once to one collector; BUFFERED keeps the
     * event until the screen collects it.
     */
    private val _navEvents = Channel<LoginNavEvent>(Channel.BUFFERED)
    val navEvents: Flow<LoginNavEvent> = _navEvents.receiveAsFlow()

    fun onEmailChange(email: String) {
        _state.update { it.copy(email = email) }
    }

    fun onPasswordChange(password: String) {
        _state.update { it.copy(password = password) }
    }

    fun login() {
        val current = _state.value
        // Only the email is trimmed; the password is sent exactly as typed.
        val email = current.email.trim()
        // Calls made while a request is still running are ignored.
        if (current.isLoggingIn) return
        // An empty field never reaches the server.
        if (email.isEmpty() || current.password.isEmpty()) {
            // isLoggingIn stays false here, so the button remains usable after the hint appears.
            _state.update { it.copy(error = MISSING_FIELDS_MESSAGE) }
            return
        }
        viewModelScope.launch {
            // Starting a request clears any earlier error from the card.
            _state.update { it.copy(isLoggingIn = true, error = null) }
            when (val result = authRepository.login(email, current.password)) {
                is ApiResult.Success -> {
                    // The running flag is reset before the event is sent, so the state is idle
                    // when the screen navigates away.
                    _state.update { it.copy(isLoggingIn = false) }
                    _navEvents.send(LoginNavEvent.LoggedIn)
                }
                is ApiResult.Error -> _state.update {
                    it.copy(isLoggingIn = false, error = result.message)
                }
            }
        }
    }

    companion object {
        /**
         * Shown through state.error as is, unlike the screen texts that come from string
         * resources.
         */
        const val MISSING_FIELDS_MESSAGE = "Bitte E-Mail und Passwort eingeben."
    }
}
