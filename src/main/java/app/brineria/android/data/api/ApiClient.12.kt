package app.brineria.android.data.api

import app.brineria.android.data.model.CentralPosition
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient
) {
    private companion object

    /** GET /api/positions?paradeId=...: lesen der zentralen Positionen zu einem Umzug. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun getCentralPositions(paradeId: String): ApiResult<List<CentralPosition>> {
        return try {
            val response = client.request("$baseUrl/api/positions") {
                method = HttpMethod.Get
                // Each header is sent only when its provider returns non-null.
                deviceIdProvider()?.let { headers.append("x-device-id", it) }
                accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                parameter("paradeId", paradeId)
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<List<CentralPosition>>())
            } else {
                // Non-success responses are never parsed as positions; the HTTP status code is
                // passed along with the message.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels; the generic Exception catch
            // below would otherwise turn it into an ApiResult.Error.
            throw e
        } catch (_: HttpRequestTimeoutException) {
            // Timeouts are caught ahead of the IOException and Exception handlers so they get
            // their own message.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }
}
