package app.brineria.android.data.api

import app.brineria.android.data.model.CentralPosition
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Posts to the positions endpoint and maps every non-cancellation failure to ApiResult.Error, so
 * callers only branch on the result.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {
    suspend fun createCentralPosition(
        paradeId: String,
        name: String,
        lat: Double,
        lng: Double,
        description: String?,
    ): ApiResult<CentralPosition> {
        return try {
            val response = client.post {
                url("$baseUrl/api/positions")
                // Each header is sent only when its provider returns non-null.
                deviceIdProvider()?.let { deviceId ->
                    headers.append("x-device-id", deviceId)
                }
                accessTokenProvider()?.let { token ->
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                }
                contentType(ContentType.Application.Json)
                setBody(
                    CentralPositionCreateRequest(
                        paradeId = paradeId,
                        name = name,
                        lat = lat,
                        lng = lng,
                        description = description,
                    ),
                )
            }
            // Non-2xx responses return an error with the status code, and the body is not decoded
            // as CentralPosition.
            if (!response.status.isSuccess()) {
                return ApiResult.Error(errorMessage(response), response.status.value)
            }
            ApiResult.Success(response.body<CentralPosition>())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming an Error result.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException so a timeout gets its own message.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    private companion object
}
