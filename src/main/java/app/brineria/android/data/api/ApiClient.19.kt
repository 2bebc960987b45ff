package app.brineria.android.data.api

import app.brineria.android.data.model.OrdnerPosition
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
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
    private companion object

    // Posts a new Ordner position and maps the server response to an ApiResult.
    suspend fun createOrdnerPosition(
        deviceId: String,
        paradeId: String,
        latitude: Double,
        longitude: Double,
        positionName: String,
    ): ApiResult<OrdnerPosition> =
        try {
            val response = client.post("$baseUrl/api/ordner-positions") {
                // The header and bearer token are only sent when their providers return non-null.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { bearerAuth(it) }
                contentType(ContentType.Application.Json)
                setBody(OrdnerPositionRequest(deviceId, paradeId, positionName, latitude, longitude))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<OrdnerPosition>())
            } else {
                // Non-2xx responses keep the HTTP status code for callers.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine actually stops; it must stay above
            // the generic Exception catch, which would otherwise turn it into an error result.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // This must stay above the IOException catch so a timeout gets its own message.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
}
