package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = HttpClient(OkHttp) {
        /**
         * Non-2xx responses are not thrown; the status check below turns them into an Error with
         * the status code.
         */
        expectSuccess = false

        install(HttpTimeout) {
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 15_000
        }

        install(DefaultRequest) {
            header(HttpHeaders.Accept, ContentType.Application.Json)
        }

        install(ContentNegotiation) {
            json(
                Json {
                    // Extra server fields must not fail decoding.
                    ignoreUnknownKeys = true
                    explicitNulls = false
                },
            )
        }
    },
) {
    // Sends the delete request with device and access headers and maps the outcome to an ApiResult.
    suspend fun deleteParade(paradeId: String): ApiResult<SuccessResponse> = try {
        val response = client.request {
            url(baseUrl + "/api/parades/$paradeId")
            method = HttpMethod.Delete
            // Each header is omitted when its provider returns null.
            deviceIdProvider()?.let { header("x-device-id", it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        if (!response.status.isSuccess()) {
            ApiResult.Error(errorMessage(response), response.status.value)
        } else {
            // A body that fails to decode ends in the generic Exception branch.
            ApiResult.Success(response.body<SuccessResponse>())
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic Exception branch.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        // Must stay above the IOException catch so timeouts get their own message.
        ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
    } catch (e: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

}
