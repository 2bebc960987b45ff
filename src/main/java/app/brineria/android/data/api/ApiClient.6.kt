package app.brineria.android.data.api

import app.brineria.android.data.model.JoinParadeResponse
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
import kotlinx.coroutines.CancellationException
import java.io.IOException

class ApiClient(
    private val baseUrl: String,
    // Provides the device id sent as the x-device-id header; the header is omitted when null.
    private val deviceIdProvider: suspend () -> String?,
    // Provides the current access token; the Authorization header is omitted when null.
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {
    private companion object {
        private const val GENERIC_ERROR = "Unerwarteter Fehler bei der Anfrage"
        private const val NO_CONNECTION = "Keine Verbindung zum Server"
        private const val TIMEOUT_ERROR = "Zeitüberschreitung bei der Verbindung zum Server"
        private const val HEADER_DEVICE_ID = "x-device-id"
    }

    suspend fun joinParade(
        inviteCode: String,
        deviceName: String,
        role: String,
    ): ApiResult<JoinParadeResponse> = try {
        val response = client.post("$baseUrl/api/parades/join") {
            // Both providers run on every request, so each call sends the current token and device
            // id.
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(JoinParadeRequest(inviteCode, deviceName, role))
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body())
        } else {
            // Only non-2xx responses carry a status code; transport failures below return an Error
            // without one.
            ApiResult.Error(errorMessage(response), statusCode = response.status.value)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of becoming an
        // ApiResult.Error; it has to stay ahead of the generic Exception catch.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        // Must stay ahead of the IOException catch, which would otherwise also take timeouts and
        // report them as no connection.
        ApiResult.Error(TIMEOUT_ERROR)
    } catch (e: IOException) {
        ApiResult.Error(NO_CONNECTION)
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        ApiResult.Error(GENERIC_ERROR)
    }

}
