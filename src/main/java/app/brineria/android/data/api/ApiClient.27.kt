package app.brineria.android.data.api

import app.brineria.android.data.model.ParadeEvent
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
    private companion object {
    }

    // Creates a parade event on the server and maps the outcome to an ApiResult.
    suspend fun createEvent(
        paradeId: String,
        veranstalter: String,
        startTime: String,
        endTime: String,
    ): ApiResult<ParadeEvent> {
        val url = "/api/parades/$paradeId/events"
        return try {
            val response = client.post(baseUrl + url) {
                // Providers run on every request; a null device id or token omits that header.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                setBody(CreateEventRequest(veranstalter, startTime, endTime))
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                // Non-2xx responses keep their status code and never reach body parsing.
                ApiResult.Error(errorMessage(response), response.status.value)
            } else {
                ApiResult.Success(response.body<ParadeEvent>())
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being swallowed by
            // the generic Exception clause below.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException clause, which would otherwise catch Ktor's timeout
            // first.
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            // Also covers body deserialization failures.
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }
}
