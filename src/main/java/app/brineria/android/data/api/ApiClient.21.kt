package app.brineria.android.data.api

import app.brineria.android.data.model.PlannedRouteResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {
    suspend fun getPlannedRoute(paradeId: String): ApiResult<PlannedRouteResponse> =
        execute<PlannedRouteResponse>(HttpMethod.Get, "/api/routes/planned") {
            // The parade id is sent as a query parameter, which Ktor URL-encodes, so the request
            // path stays fixed.
            parameter("paradeId", paradeId)
        }

    private companion object
}
