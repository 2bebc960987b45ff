package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/**
 * The device id and access token come from suspend providers that may return null instead of fixed
 * values.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = defaultHttpClient(),
) {

    // Saves the positions chosen for this device in the given parade.
    suspend fun saveDevicePositions(
        deviceId: String,
        positionIds: List<String>,
        paradeId: String
    ): ApiResult<SuccessResponse> = execute(HttpMethod.Post, "/api/device-positions") {
        // Ktor picks the body converter by this content type, so the request object below is
        // serialized as JSON.
        contentType(ContentType.Application.Json)
        setBody(SaveDevicePositionsRequest(deviceId, positionIds, paradeId))
    }

}
