package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException

/*
 * ApiClient ist der HTTP-Kommunikationspunkt der App.
 * Er kapselt Header-, Token- und Parameterlogik gegenüber dem Backend.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = HttpClient(OkHttp) {
        /**
         * Non-2xx responses do not throw; the status is checked after the call, so server errors
         * return an ApiResult.Error carrying the HTTP code.
         */
        expectSuccess = false

        install(ContentNegotiation) {
            json(apiJson)
        }

        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            requestTimeoutMillis = 25_000
            socketTimeoutMillis = 25_000
        }
    },
) {

    private companion object

    /**
     * Löscht eine vorhandene zentrale Position serverseitig.
     * Die Lösch-API erwartet nur die id als URL-Parameter.
     */
    suspend fun deleteCentralPosition(id: String): ApiResult<SuccessResponse> {
        return try {
            val response = client.request("$baseUrl/api/positions") {
                method = HttpMethod.Delete
                // If a provider returns null, its header is left out and the request is still
                // sent.
                deviceIdProvider()?.let { deviceId -> headers.append("x-device-id", deviceId) }
                accessTokenProvider()?.let { accessToken -> bearerAuth(accessToken) }
                parameter("id", id)
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<SuccessResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is never turned into an error result; this catch
            // must stay ahead of the Exception catch.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Caught before the IOException branch, so a timeout gets its own message rather than
            // the no-connection one.
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

}
