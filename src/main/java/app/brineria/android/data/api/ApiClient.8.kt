package app.brineria.android.data.api

import app.brineria.android.data.model.SuccessResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ApiClient(
    private val baseUrl: String,
    // Both providers are read on every request; a null value leaves the header out.
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient
) {
    private companion object

    // Only the fields that are non-null are sent.
    suspend fun updateDevice(deviceId: String, name: String?, role: String?): ApiResult<SuccessResponse> = safeCall {
        client.patch("$baseUrl/api/devices/$deviceId") {
            deviceIdProvider()?.let { headers.append("x-device-id", it) }
            accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                if (name != null) put("name", name)
                if (role != null) put("role", role)
            })
        }
    }

    /**
     * Timeouts are caught before IOException because this timeout type extends it; with the order
     * swapped, timeouts would get the no-connection message.
     */
    private suspend inline fun <reified T> safeCall(block: () -> HttpResponse): ApiResult<T> = try {
        val response = block()
        if (response.status.isSuccess()) {
            // A 2xx body that fails to deserialize into T falls through to the generic Exception
            // branch, not to an Error with the status.
            ApiResult.Success(response.body())
        } else {
            // Only non-2xx responses carry a status code; transport failures below leave it unset.
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        // Rethrow so cooperative cancellation works.
        throw e
    } catch (e: HttpRequestTimeoutException) {
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (e: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    private suspend fun errorMessage(response: HttpResponse): String {
        val fallback = "Serverfehler (HTTP ${response.status.value})"
        // A body that is not a JSON object yields the fallback message.
        val body = runCatching { response.body<JsonObject>() }.getOrElse { return fallback }
        val base = body["error"]?.jsonPrimitive?.content ?: fallback
        // Appends each field's messages from "details" to the base message.
        val details = (body["details"] as? JsonObject)?.entries
            ?.filter { (_, v) -> (v as? JsonArray)?.isNotEmpty() == true }
            ?.joinToString("; ") { (field, messages) ->
                val text = (messages as JsonArray).joinToString(", ") { msg -> msg.jsonPrimitive.content }
                "$field: $text"
            }
        // Fields with empty arrays are dropped, e.g. base "Ungültig", details {"name":["zu
        // kurz","leer"],"role":[]} gives "Ungültig (name: zu kurz, leer)".
        return if (details.isNullOrEmpty()) base else "$base ($details)"
    }
}
