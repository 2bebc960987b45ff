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
     * Backend address setting: the JVM system property `backend.url` (e.g. http://127.0.0.1:8080)
     * points both ApiClient and SseClient at one server; unset, each keeps its default address.
     */
    private val backendUrl: String? = System.getProperty("backend.url")

    /**
     * The lambdas fetch the device id and token on every request, so a token saved after login is
     * used without rebuilding the client.
     */
    val apiClient: ApiClient = ApiClient(
        baseUrl = backendUrl ?: "https://backend.example",
        deviceIdProvider = { sessionStore.deviceId() },
        accessTokenProvider = { sessionStore.accessToken() },
    )

    val authRepository: AuthRepository = AuthRepository(
        api = apiClient,
        sessionStore = sessionStore,
    )

    /**
     * Properties start in the order they are written. authRepository must stay above this line, or
     * a null would be passed here.
     */
    val paradeRepository: ParadeRepository = ParadeRepository(
        api = apiClient,
        sessionStore = sessionStore,
        auth = authRepository,
    )

    val adminRepository: AdminRepository = AdminRepository(
        api = apiClient,
        auth = authRepository,
    )

    val liveRepository: LiveRepository = LiveRepository(
        SseClient(api = apiClient, baseUrl = backendUrl ?: "https://parade-tracker.example"),
    )

    val trackingController: TrackingController = ServiceTrackingController(
        context = context,
    )
}
