package app.brineria.android.data.api

import app.brineria.android.data.model.Parade
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient = HttpClient(Android) {
        /**
         * Non-2xx responses return normally rather than throwing, so the status check below maps
         * them to an error with the status code.
         */
        expectSuccess = false
        install(ContentNegotiation) { json() }
        install(HttpTimeout) {
            requestTimeoutMillis = 10_000
            connectTimeoutMillis = 5_000
            socketTimeoutMillis = 10_000
        }
    }
) {
    private companion object

    suspend fun updateParade(paradeId: String, name: String): ApiResult<Parade> = try {
        val response = client.patch("$baseUrl/api/parades/$paradeId") {
            // A null device ID or token leaves that header out rather than sending an empty one.
            deviceIdProvider()?.let { headers.append("x-device-id", it) }
            accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) })
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body<Parade>())
        } else {
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being turned into an error
        // result by the generic catch below.
        throw e
    } catch (_: HttpRequestTimeoutException) {
        // Kept before the IOException catch, which would otherwise take timeouts, since Ktor's
        // timeout exception is an IOException.
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (_: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (_: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

}
