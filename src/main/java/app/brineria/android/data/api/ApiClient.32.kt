package app.brineria.android.data.api

import app.brineria.android.data.model.PermitStatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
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

    suspend fun deletePermit(
        paradeId: String,
        eventId: String
    ): ApiResult<PermitStatusResponse> =
        try {
            val response = client.delete("$baseUrl/api/parades/$paradeId/events/$eventId/permit") {
                // Providers run on every call, and a null result leaves that header out.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PermitStatusResponse>())
            } else {
                // Non-2xx responses become an Error carrying the HTTP status code.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; otherwise the catch-all
            // Exception below would turn it into an Error result.
            throw ce
        } catch (_: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so its catch must stay above the
            // IOException one to keep this message.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
}
