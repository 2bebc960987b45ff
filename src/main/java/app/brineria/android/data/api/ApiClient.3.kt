package app.brineria.android.data.api

import app.brineria.android.data.model.Parade
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod

/**
 * Device id and access token come from suspend providers, and either may return null.
 */
class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient
) {

    // ---------- Parades ----------

    suspend fun getParade(paradeId: String): ApiResult<Parade> =
        execute<Parade>(HttpMethod.Get, "/api/parades/$paradeId") {}

    private companion object
}
