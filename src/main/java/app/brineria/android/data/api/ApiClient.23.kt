package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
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

    // -- planned route deletion ------------------------------------------------

    /**
     * Deletes the planned route of the given parade. Timeouts, connection problems and
     * other failures are reported as [ApiResult.Error]; cancellation is rethrown.
     */
    suspend fun deletePlannedRoute(paradeId: String): ApiResult<SuccessResponse> =
        try {
            val response: HttpResponse = client.delete("$baseUrl/api/routes/planned") {
                // Each header is sent only when its provider returns a value, so requests may go
                // out without device id or token.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                parameter("paradeId", paradeId)
            }
            if (response.status.isSuccess()) {
                // If the body cannot be parsed into SuccessResponse, the generic Exception branch
                // reports it.
                ApiResult.Success(response.body<SuccessResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
}
