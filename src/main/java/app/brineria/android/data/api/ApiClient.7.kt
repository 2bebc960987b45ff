package app.brineria.android.data.api

import app.brineria.android.data.model.Device
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String? = { null },
    client: HttpClient? = null,
) {
    // An injected client is used as is, without this JSON setup or these timeouts.
    private val client: HttpClient = client ?: HttpClient {
        install(ContentNegotiation) {
            // Extra server fields do not break decoding.
            json(Json { ignoreUnknownKeys = true })
        }
        // Fristen, damit ein nicht erreichbarer Server rasch als
        // HttpRequestTimeoutException gemeldet wird statt lange zu hängen.
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            requestTimeoutMillis = 60_000
        }
    }

    private companion object

    suspend fun getDevices(paradeId: String): ApiResult<List<Device>> = try {
        val response = client.get("$baseUrl/api/parades/$paradeId/devices") {
            // Both providers run on every request; a null value leaves that header out.
            deviceIdProvider()?.let { header("x-device-id", it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body<List<Device>>())
        } else {
            // Only server replies carry a status code; transport failures below have none.
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
        // turning into an ApiResult.Error.
        throw e
    } catch (_: HttpRequestTimeoutException) {
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (_: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (_: Exception) {
        // Unerwartete Client-Fehler oder Serialisierungsfehler einer erfolgreichen
        // Antwort nicht als Absturz durchreichen.
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

}
