package app.brineria.android.data.repo

import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.CreateParadeResponse
import app.brineria.android.data.model.JoinParadeResponse
import app.brineria.android.data.model.Parade
import app.brineria.android.data.model.ParadeListResponse
import app.brineria.android.data.model.SuccessResponse
import app.brineria.android.data.store.SessionStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class ParadeRepository(
    private val api: ApiClient,
    private val sessionStore: SessionStore,
    private val auth: AuthRepository,
) {
    val activeParadeIdFlow: Flow<String?> get() = sessionStore.activeParadeIdFlow
    val isCreatorFlow: Flow<Boolean?> get() = sessionStore.isCreatorFlow

    /** List parades, going through the auth retry. */
    suspend fun listParades(): ApiResult<ParadeListResponse> =
        auth.withAuthRetry { api.listParades() }

    suspend fun getDetail(paradeId: String): ApiResult<Parade> =
        auth.withAuthRetry { api.getParade(paradeId) }

    suspend fun update(paradeId: String, name: String): ApiResult<Parade> =
        auth.withAuthRetry { api.updateParade(paradeId, name) }

    suspend fun delete(paradeId: String): ApiResult<SuccessResponse> {
        val result = auth.withAuthRetry { api.deleteParade(paradeId) }
        // The local pointer is cleared only after the server confirms the delete, and only when
        // the deleted parade is the active one.
        if (result is ApiResult.Success) {
            // If we just deleted the parade we are in, drop the active-parade
            // pointer.
            val active = sessionStore.activeParadeIdFlow.first()
            if (active == paradeId) sessionStore.clearActiveParade()
        }
        return result
    }

    /**
     * Create a parade → store the new paradeId + per-parade deviceId as the
     * active session, and mark the device as creator.
     */
    suspend fun createParade(name: String): ApiResult<CreateParadeResponse> {
        // Create goes through the auth-refresh retry.
        val response = auth.withAuthRetry { api.createParade(name) }
        // Session fields are written only on success; a failed create leaves the previous active
        // parade, device id and creator flag untouched.
        response.getOrNull()?.let {
            // The device id is stored per parade, so the one the server returns replaces any id
            // from an earlier parade.
            sessionStore.setDeviceId(it.deviceId)
            sessionStore.setActiveParadeId(it.paradeId)
            sessionStore.setIsCreator(true)
            sessionStore.setObserverMode(false) // creators are never observer
        }
        return response
    }

    suspend fun joinParade(
        inviteCode: String,
        deviceName: String? = null,
        participantRole: String? = null,
        isObserver: Boolean = false,
    ): ApiResult<JoinParadeResponse> {
        // Unlike the other calls here, joining does not go through auth.withAuthRetry, so an auth
        // failure comes back as is with no refresh and retry.
        val response = api.joinParade(inviteCode, deviceName, participantRole)
        response.getOrNull()?.let {
            sessionStore.setDeviceId(it.deviceId)
            sessionStore.setActiveParadeId(it.paradeId)
            sessionStore.setIsCreator(false)
            // Observer mode is never sent to the server; it is taken from the caller and kept only
            // in the local session.
            sessionStore.setObserverMode(isObserver)
        }
        return response
    }

    /** Clears the active parade from the local session. */
    suspend fun leaveActiveParade() {
        // Only local state changes here; no request tells the server the device left.
        sessionStore.clearActiveParade()
    }
}
