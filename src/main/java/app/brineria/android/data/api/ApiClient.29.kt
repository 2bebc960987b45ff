package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod

/**
 * Device id and access token come through suspend providers that may return null, rather than
 * fixed strings.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient
) {

    private companion object

    // Sends a DELETE without a body.
    suspend fun deleteEvent(paradeId: String, eventId: String): ApiResult<SuccessResponse> =
        execute(HttpMethod.Delete, "/api/parades/$paradeId/events/$eventId") {}
}
