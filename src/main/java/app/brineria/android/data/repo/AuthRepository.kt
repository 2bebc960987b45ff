package app.brineria.android.data.repo

import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.AuthSession
import app.brineria.android.data.store.SessionStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Auth state + transparent refresh-on-401/403 (one retry). */
class AuthRepository(
    private val api: ApiClient,
    private val sessionStore: SessionStore,
) {
    /** Serializes refreshes so concurrent expiries only refresh once. */
    private val refreshMutex = Mutex()

    val authSessionFlow: Flow<AuthSession?>
        get() = sessionStore.authSessionFlow

    suspend fun login(email: String, password: String): ApiResult<AuthSession> {
        val result = api.login(email, password)
        if (result is ApiResult.Success) {
            sessionStore.setAuthSession(result.data)
        }
        return result
    }

    suspend fun logout() {
        sessionStore.clearSession()
    }

    /**
     * Runs an authenticated call. On 401/403 attempts exactly one token refresh and
     * retries once; if the refresh is rejected with a 4xx, the session is cleared.
     */
    suspend fun <T : Any> withAuthRetry(block: suspend () -> ApiResult<T>): ApiResult<T> {
        // Captured before the call so a failure can be tied to the token that was actually used;
        // with no session there is nothing to refresh and the error is returned as is.
        val before = sessionStore.authSession()
        val first = block()
        val isAuthFailure = first is ApiResult.Error &&
            (first.code == 401 || first.code == 403)
        if (!isAuthFailure || before == null) return first
        // The retry runs the block a second time, so it must be safe to repeat; a second 401/403
        // is returned without another refresh.
        return if (refreshSession(before)) block() else first
    }

    private suspend fun refreshSession(before: AuthSession): Boolean = refreshMutex.withLock {
        // Another coroutine may have already rotated the token while we waited.
        val current = sessionStore.authSession() ?: return@withLock false
        // A different access token means another coroutine already refreshed, so retrying with it
        // is enough.
        if (current.accessToken != before.accessToken) return@withLock true
        when (val refreshed = api.refresh(current.refreshToken)) {
            is ApiResult.Success -> {
                sessionStore.setAuthSession(refreshed.data)
                true
            }
            is ApiResult.Error -> {
                // Only a 4xx rejection clears the session; a null code or 5xx keeps it so a later
                // call can refresh again.
                if (refreshed.code != null && refreshed.code in 400..499) {
                    sessionStore.clearSession()
                }
                false
            }
        }
    }
}
