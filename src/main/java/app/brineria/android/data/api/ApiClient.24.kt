package app.brineria.android.data.api

import app.brineria.android.data.model.LatLng
import app.brineria.android.data.model.RoutingResponse
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String? = { null },
    engine: HttpClientEngine? = null,
) {
    // Failures come back as ApiResult.Error instead of being thrown. Only cancellation escapes.
    suspend fun calculateRoute(waypoints: List<LatLng>): ApiResult<RoutingResponse> {
        return try {
            val response = client.post("$baseUrl/api/routing") {
                // Ktor adds no header when the value is null, so a missing device id sends none.
                header("x-device-id", deviceIdProvider())
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                setBody(CalculateRouteRequest(waypoints))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<RoutingResponse>())
            } else {
                // Non-2xx replies keep their HTTP status so callers can tell server errors from
                // transport failures.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate to the caller's coroutine scope
            // instead of being mapped to an ApiResult.Error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception extends IOException, so this catch must stay above the
            // IOException one.
            ApiResult.Error(message = "Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error(message = "Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error(message = "Unerwarteter Fehler bei der Anfrage")
        }
    }
}
