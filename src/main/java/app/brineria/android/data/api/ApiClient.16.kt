package app.brineria.android.data.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

/**
 * HTTP client for the backend API.
 *
 * [baseUrl] must end without a trailing slash.
 *
 * [deviceIdProvider] is a suspend function that returns the device id
 * or null if none is available. When present it is sent as the `x-device-id` header.
 *
 * [accessTokenProvider] returns the access token, sent as a bearer `Authorization` header when present.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            // Unknown response fields are skipped rather than failing decoding, and lenient
            // parsing accepts loosely formatted JSON such as unquoted strings.
            json(json = Json { ignoreUnknownKeys = true; isLenient = true })
        }
        install(HttpTimeout) {
            // Connecting may take up to 60 seconds, while the whole request, connection included,
            // is capped at 90 seconds.
            connectTimeoutMillis = 60_000
            requestTimeoutMillis = 90_000
        }
    }
) {

    private companion object

    /** Fetches device positions for the given parade. */
    suspend fun getDevicePositions(paradeId: String): ApiResult<Map<String, List<String>>> =
        execute<Map<String, List<String>>>(HttpMethod.Get, "/api/device-positions") {
            // The parade id travels as a URL-encoded query parameter.
            parameter("paradeId", paradeId)
        }

}
