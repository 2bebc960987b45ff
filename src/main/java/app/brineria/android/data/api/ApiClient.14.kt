package app.brineria.android.data.api

import app.brineria.android.data.model.CentralPosition
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Each request reads the device id and token afresh, so a changed token applies from the next
 * call.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String? = { null },
    private val accessTokenProvider: suspend () -> String? = { null },
    private val client: HttpClient = HttpClient(OkHttp),
) {
    // Only cancellation is rethrown; other exceptions become ApiResult.Error.
    suspend fun updateCentralPosition(
        id: String,
        name: String,
        lat: Double,
        lng: Double,
        description: String?,
    ): ApiResult<CentralPosition> {
        return try {
            val response = client.patch("$baseUrl/api/positions") {
                // A null from either provider omits that header.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                setBody(
                    CentralPositionUpdateRequest(
                        id,
                        name,
                        lat,
                        lng,
                        description,
                    )
                )
            }
            // The body is parsed only on 2xx; other statuses pass their code to the caller.
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<CentralPosition>())
            } else {
                ApiResult.Error(response.errorMessage(), response.status.value)
            }
        } catch (exception: CancellationException) {
            // Cancellation has to reach the calling coroutine.
            throw exception
        } catch (_: HttpRequestTimeoutException) {
            // Kept before the IOException catch so timeouts get their own message.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            // Also covers a 2xx body that fails to parse as CentralPosition.
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    private companion object
}
