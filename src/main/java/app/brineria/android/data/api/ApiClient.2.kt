package app.brineria.android.data.api

import app.brineria.android.data.model.CreateParadeResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {
    private companion object

    suspend fun createParade(name: String): ApiResult<CreateParadeResponse> =
        try {
            val response =
                client.post("$baseUrl/api/parades") {
                    // Each header is added only when its provider returns non-null; otherwise the
                    // request goes out without it.
                    deviceIdProvider()?.let { headers.append("x-device-id", it) }
                    accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                    contentType(ContentType.Application.Json)
                    setBody(CreateParadeRequest(name = name))
                }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown before the catch-all below so coroutine cancellation propagates instead of
            // becoming an error result.
            throw e
        } catch (_: HttpRequestTimeoutException) {
            // This catch must stay above the IOException one, because Ktor's timeout exception
            // extends IOException and would otherwise be reported as no connection.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

}
