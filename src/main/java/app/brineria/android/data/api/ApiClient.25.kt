package app.brineria.android.data.api

import app.brineria.android.data.model.PlannedRouteResponse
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
    private companion object {
        const val HEADER_DEVICE_ID = "x-device-id"
    }

    suspend fun getLiveRoute(paradeId: String): ApiResult<PlannedRouteResponse> {
        return try {
            val response = client.get("$baseUrl/api/parades/$paradeId/route") {
                // Both providers run on every request; a null result sends the request without
                // that header.
                deviceIdProvider()?.let { deviceId ->
                    header(HEADER_DEVICE_ID, deviceId)
                }
                accessTokenProvider()?.let { accessToken ->
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }

            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PlannedRouteResponse>())
            } else {
                // Only HTTP failures carry a status code.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (exception: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (exception: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }
}
