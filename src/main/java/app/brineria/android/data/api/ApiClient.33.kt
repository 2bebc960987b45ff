package app.brineria.android.data.api

import app.brineria.android.data.model.UploadLinkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = HttpClient(Android)
) {
    companion object {
        private val ISO_TIMESTAMP_REGEX = Regex(
            "\\b\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?\\b"
        )
        private const val UNKNOWN_SERVER_ERROR = "Unbekannter Server-Fehler"
    }

    // Requests an upload link for a parade event; failures are mapped to ApiResult.Error.
    suspend fun createUploadLink(paradeId: String, eventId: String): ApiResult<UploadLinkResponse> {
        return try {
            val response = client.post("$baseUrl/api/parades/$paradeId/events/$eventId/upload-link") {
                // Providers are called on every request; a null id or token leaves that header out
                // instead of sending an empty value.
                deviceIdProvider()?.let { headers.append("x-device-id", it) }
                accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            }

            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                // The HTTP status code is kept alongside the message.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Rethrown before the broad catches so coroutine cancellation keeps propagating
            // instead of being turned into an ApiResult.Error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Listed before IOException and Exception so a timeout gets its own message rather
            // than the generic ones.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }
}
