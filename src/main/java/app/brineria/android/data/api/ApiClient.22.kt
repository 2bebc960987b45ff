package app.brineria.android.data.api

import app.brineria.android.data.model.LatLng
import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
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
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {
    // Sends the planned route with device and access-token headers and maps the outcome
    // or any failure to an ApiResult.
    suspend fun savePlannedRoute(
        paradeId: String,
        routePoints: List<LatLng>,
        waypoints: List<LatLng>,
    ): ApiResult<SuccessResponse> = try {
        val response = client.post("$baseUrl/api/routes/planned") {
            // Either header is left out entirely when its provider returns null.
            deviceIdProvider()?.let { header("x-device-id", it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(SavePlannedRouteRequest(paradeId, routePoints, waypoints))
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body<SuccessResponse>())
        } else {
            // The HTTP status code is passed along only for non-success responses.
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate so the calling coroutine stops; catching it in the generic
        // Exception branch below would turn it into an ordinary error result.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        // Kept ahead of the IOException branch so a timeout gets its own message.
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (e: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    private companion object {
    }
}
