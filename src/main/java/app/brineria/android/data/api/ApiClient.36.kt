package app.brineria.android.data.api

import app.brineria.android.BuildConfig
import app.brineria.android.data.model.ApiErrorBody
import app.brineria.android.data.model.apiJson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String = BuildConfig.API_BASE_URL,
    private val deviceIdProvider: suspend () -> String? = { null },
    private val accessTokenProvider: suspend () -> String? = { null },
    private val client: HttpClient = HttpClient(),
) {
    private suspend inline fun <reified T : Any> execute(
        method: HttpMethod,
        path: String,
        noinline configure: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> =
        try {
            val response = client.request {
                url("$baseUrl$path")
                this.method = method
                // Both providers are called on every request, so a changed token applies to the
                // next call; a null value leaves the header out.
                deviceIdProvider.invoke()?.let { header(DEVICE_ID_HEADER, it) }
                accessTokenProvider.invoke()?.let {
                    header(HttpHeaders.Authorization, "Bearer $it")
                }
                configure()
            }
            when {
                // If the body cannot be read as T, the generic Exception catch yields the
                // unexpected-error result.
                response.status.isSuccess() -> ApiResult.Success(response.body<T>())
                else -> ApiResult.Error(response.errorMessage(), response.status.value)
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch so coroutine cancellation propagates
            // instead of being turned into an ApiResult.Error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Caught ahead of IOException so a timeout keeps its own message rather than the
            // generic connection one.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    // Prefers the server's error text; falls back to a message derived from the status code.
    private suspend fun HttpResponse.errorMessage(): String {
        // An unreadable body becomes "", which fails decoding and leads to the status-code
        // fallback.
        val raw = try {
            bodyAsText()
        } catch (e: Exception) {
            ""
        }
        val apiMessage = try {
            apiJson.decodeFromString<ApiErrorBody>(raw).error
        } catch (e: Exception) {
            null
        }
        return if (apiMessage.isNullOrBlank()) ApiResult.fallbackMessage(status.value) else apiMessage
    }

    private companion object {
        const val DEVICE_ID_HEADER = "x-device-id"
    }
}
