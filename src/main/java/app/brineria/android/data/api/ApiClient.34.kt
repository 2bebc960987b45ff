package app.brineria.android.data.api

import app.brineria.android.data.model.AuthSession
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?
) {
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown server fields are skipped. Null properties and default values are
                    // left out of request bodies.
                    ignoreUnknownKeys = true
                    explicitNulls = false
                    encodeDefaults = false
                }
            )
        }
        install(HttpTimeout) {
            // Each limit is 30 s (30_000 ms).
            requestTimeoutMillis = TIMEOUT
            connectTimeoutMillis = TIMEOUT
            socketTimeoutMillis = TIMEOUT
        }
    }

    suspend fun login(email: String, password: String): ApiResult<AuthSession> =
        execute<AuthSession>(HttpMethod.Post, "/api/auth/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(email = email, password = password))
        }

    private suspend fun HttpResponse.errorMessage(): String {
        // A body that isn't a JSON object falls back to the status-code message instead of
        // failing.
        return try {
            val body = body<JsonObject>()
            // Prefers "error" over "message". A non-primitive value makes jsonPrimitive throw,
            // which the catch below turns into the status-code text.
            body["error"]?.jsonPrimitive?.content
                ?: body["message"]?.jsonPrimitive?.content
                ?: "Anfrage fehlgeschlagen (${status.value})"
        } catch (_: Exception) {
            "Anfrage fehlgeschlagen (${status.value})"
        }
    }

    private companion object {
        private const val TIMEOUT = 30_000L
    }
}
