package app.brineria.android.data.api

import app.brineria.android.data.model.ParadeEvent
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.serialization.kotlinx.json.json

// This file shows part of the class ApiClient: the fetching of the event list of one parade.
// Members used here and declared in other parts of the class:
//   private suspend inline fun <reified T> execute(method: HttpMethod, path: String, configure: HttpRequestBuilder.() -> Unit = {}): ApiResult<T>
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    engine: HttpClientEngine = Android.create(),
) {
    private val client: HttpClient = HttpClient(engine) {
        install(ContentNegotiation) {
            // Lets execute decode response bodies into typed results such as List<ParadeEvent>.
            json(JSON)
        }
        // Installed without defaults so single requests can set their own timeout; Ktor rejects a
        // per-request timeout when this plugin is absent.
        install(HttpTimeout)
    }

    suspend fun getEvents(paradeId: String): ApiResult<List<ParadeEvent>> =
        execute(HttpMethod.Get, "/api/parades/$paradeId/events")
}
