package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod

/**
 * Device id and access token come from suspend providers, and either provider may return null
 * instead of a value.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient
) {
    // Deletes the steward position with the given id on the server.
    suspend fun deleteOrdnerPosition(positionId: String): ApiResult<SuccessResponse> =
        execute(HttpMethod.Delete, "/api/ordner-positions/$positionId") {}

    private companion object
}
