package app.brineria.android.data.api

import app.brineria.android.data.model.ParadeListResponse
import app.brineria.android.data.model.apiJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json

/**
 * Thin HTTP client for the backend.
 *
 * The optional [deviceIdProvider] sends the x-device-id header, the optional
 * [accessTokenProvider] a Bearer token.
 *
 * Transport errors (timeout, I/O, other exceptions) are caught here and mapped to
 * [ApiResult.Error] so call sites never deal with exceptions.
 */
class ApiClient(
    engine: HttpClientEngine = OkHttp.create(),
    private val baseUrl: String = "https://backend.example",
    private val deviceIdProvider: suspend () -> String? = {
        AppGraph.installationId(AppGraph.context)
    },
    private val accessTokenProvider: suspend () -> String? = {
        AppGraph.accessToken(AppGraph.context)
    },
) {

    private val client = HttpClient(engine) {
        // Non-2xx responses are returned as ordinary responses instead of throwing, so status
        // codes have to be checked on the response rather than caught.
        expectSuccess = false
        install(ContentNegotiation) { json(apiJson) }
        install(HttpTimeout) {
            // Connecting may take up to 10 s; the whole request, including reading the body, is
            // capped at 30 s.
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 30_000
        }
    }

    // The empty block sends a plain GET with no query parameters or body.
    suspend fun listParades(): ApiResult<ParadeListResponse> =
        execute(HttpMethod.Get, "/api/parades") {}

    private companion object {
        const val HEADER_DEVICE_ID = "x-device-id"
    }
}
