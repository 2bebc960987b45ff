package app.brineria.android.data.api

import app.brineria.android.data.model.PermitUrlResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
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

    // ─── Permits ────────────────────────────────────────────────

    suspend fun getPermitUrl(paradeId: String, eventId: String): ApiResult<PermitUrlResponse> {
        return try {
            val response = client.get("$baseUrl/api/parades/$paradeId/events/$eventId/permit") {
                // Each header is sent only when its provider returns non-null.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PermitUrlResponse>())
            } else {
                // Only HTTP failures carry a status code; network failures below have none.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the caller's scope stops; without this, the
            // catch-all below would report it as an ordinary error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

}
