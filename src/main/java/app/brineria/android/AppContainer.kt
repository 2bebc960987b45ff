package app.brineria.android

import android.content.Context
import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.SseClient
import app.brineria.android.data.repo.AdminRepository
import app.brineria.android.data.repo.AuthRepository
import app.brineria.android.data.repo.LiveRepository
import app.brineria.android.data.repo.ParadeRepository
import app.brineria.android.data.store.SessionStore
import app.brineria.android.data.tracking.ServiceTrackingController
import app.brineria.android.data.tracking.TrackingController

/**
 * Handgebautes Abhängigkeits-Geflecht ohne Framework: eine Instanz, von
 * [FestTrackApp] gehalten und über `(application as FestTrackApp).container`
 * erreichbar.
 */
class AppContainer(context: Context) {
    /**
     * Declared first because the repositories below read it. The provider lambdas only read it
     * when a request is made.
     */
    val sessionStore: SessionStore = SessionStore(context)

    /**
     * The lambdas fetch the device id and token on every request, so a token saved after login is
     * used without rebuilding the client.
     */
    val apiClient: ApiClient = ApiClient(
        deviceIdProvider = { sessionStore.deviceId() },
        accessTokenProvider = { sessionStore.accessToken() },
    )

    val authRepository: AuthRepository = AuthRepository(
        apiClient = apiClient,
        sessionStore = sessionStore,
    )

    /**
     * Properties start in the order they are written. authRepository must stay above this line, or
     * a null would be passed here.
     */
    val paradeRepository: ParadeRepository = ParadeRepository(
        apiClient = apiClient,
        sessionStore = sessionStore,
        authRepository = authRepository,
    )

    val adminRepository: AdminRepository = AdminRepository(
        apiClient = apiClient,
        authRepository = authRepository,
    )

    val liveRepository: LiveRepository = LiveRepository(
        SseClient(apiClient = apiClient),
    )

    val trackingController: TrackingController = ServiceTrackingController(
        context = context,
    )
}
