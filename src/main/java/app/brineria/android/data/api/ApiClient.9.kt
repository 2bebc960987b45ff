package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient internal constructor(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {
    suspend fun deleteDevice(deviceId: String): ApiResult<app.brineria.android.data.model.SuccessResponse> = try {
        val response = client.delete("$baseUrl/api/devices/$deviceId") {
            // Each header is sent only when its provider returns non-null.
            deviceIdProvider()?.let { header("x-device-id", it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body())
        } else {
            // Only HTTP error responses carry a status code; caught failures below have none.
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (cause: CancellationException) {
        // Rethrown so the calling coroutine is cancelled instead of receiving an Error; must stay
        // ahead of the generic Exception catch.
        throw cause
    } catch (cause: HttpRequestTimeoutException) {
        // Checked before IOException so a timeout gets its own message.
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (cause: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (cause: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    // Prefers the server's own error text, otherwise falls back to a message per status code.
    private suspend fun errorMessage(response: HttpResponse): String =
        runCatching {
            // A non-JSON or empty body makes parsing fail; runCatching turns that into null so the
            // status-code message is used.
            response.body<ErrorResponse?>()?.error
        }.getOrNull()
            ?: when (response.status.value) {
                401 -> "Nicht autorisiert"
                403 -> "Zugriff verweigert"
                404 -> "Nicht gefunden"
                409 -> "Konflikt mit vorhandenen Daten"
                in 500..599 -> "Serverfehler. Bitte später erneut versuchen"
                else -> "Fehler von der API (${response.status.value}). Bitte prüfen."
            }

    private companion object
}
