package app.brineria.android.data.api

import app.brineria.android.data.model.OrdnerPosition
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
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

    // Loads the Ordner positions for one parade, sending the device and access token
    // headers, and maps transport and server failures to error results.
    suspend fun getOrdnerPositions(paradeId: String): ApiResult<List<OrdnerPosition>> {
        return try {
            val response = client.request("$baseUrl/api/ordner-positions") {
                method = HttpMethod.Get
                // A null from either provider omits that header rather than sending an empty
                // value.
                deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { token ->
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                }
                parameter("paradeId", paradeId)
            }

            // Non-2xx responses return before the body is parsed, keeping the HTTP status code.
            if (!response.status.isSuccess()) {
                return ApiResult.Error(errorMessage(response), response.status.value)
            }

            ApiResult.Success(response.body<List<OrdnerPosition>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

}

private const val HEADER_DEVICE_ID = "x-device-id"
