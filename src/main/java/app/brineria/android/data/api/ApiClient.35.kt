package app.brineria.android.data.api

import app.brineria.android.data.model.AuthSession
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = HttpClient {
        install(HttpTimeout) {
            connectTimeoutMillis = 20_000
            socketTimeoutMillis = 15_000
        }
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown response fields are skipped, so extra keys from the server don't
                    // make body parsing fail.
                    ignoreUnknownKeys = true
                    explicitNulls = false
                },
            )
        }
    },
) {
    private companion object

    /**
     * Erneuert die Sitzung mit einem Refresh-Token und ergänzt Geräte-Kennung sowie
     * einen vorhandenen Bearer-Token.
     */
    suspend fun refresh(refreshToken: String): ApiResult<AuthSession> =
        try {
            val response = client.post("$baseUrl/api/auth/refresh") {
                // Each header is sent only when its provider returns a value; null leaves it out.
                deviceIdProvider()?.let { header("x-device-id", it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                jsonBody(RefreshRequest(refreshToken))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<AuthSession>())
            } else {
                // Non-2xx replies keep the HTTP status code; the transport failures below carry
                // none.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the broad catches so a cancelled coroutine stops
            // instead of returning an Error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException, so this branch must stay above the
            // IOException one or timeouts would be reported as no connection.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    private inline fun <reified B> HttpRequestBuilder.jsonBody(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

}
