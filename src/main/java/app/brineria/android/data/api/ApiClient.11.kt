package app.brineria.android.data.api

import app.brineria.android.data.model.LatestPositionsResponse
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod

/**
 * Device ID and token come from suspend providers that may return null; omitting client makes each
 * instance build its own.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = buildApiHttpClient()
) {

    /** GET /api/parades/{id}/positions - aktuelle Standorte der Parade. */
    suspend fun getLatestPositions(paradeId: String): ApiResult<LatestPositionsResponse> =
        execute(
            method = HttpMethod.Get,
            path = "/api/parades/$paradeId/positions"
        )

    private companion object
}
