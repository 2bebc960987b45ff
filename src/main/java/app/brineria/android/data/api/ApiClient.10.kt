package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String? = { null },
) {
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(ApiJson)
        }
    }

    // Sends the device position; failures are mapped to ApiResult.Error, cancellation is rethrown.
    suspend fun postPosition(deviceId: String, latitude: Double, longitude: Double): ApiResult<SuccessResponse> {
        return try {
            val response = client.post("$baseUrl/api/positions") {
                // Providers run on every request; a null result leaves that header out instead of
                // sending it empty.
                deviceIdProvider()?.let { header(DEVICE_ID_HEADER, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                setBody(DevicePositionRequest(deviceId, latitude, longitude))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<SuccessResponse>())
            } else {
                // Non-2xx responses keep their HTTP status code for the caller.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into an ApiResult.Error; this catch
            // must stay above the catch-all Exception branch.
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            // Must stay above the IOException branch, since Ktor's timeout exception is an
            // IOException and would otherwise get the generic connection message.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

}

private const val DEVICE_ID_HEADER = "x-device-id"
