package app.brineria.android.data.api

import app.brineria.android.data.model.ParadeEvent
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient
) {
    private companion object

    /**
     * PATCH /api/parades/{paradeId}/events/{eventId}
     *
     * Edit an event. Sends a partial JSON body with only the
     * non-null fields.
     *
     * [clearEndTime] distinguishes "leave unchanged" from "clear the end time":
     * when [endTime] is null and [clearEndTime] is true, the body explicitly
     * carries `end_time: null` (JsonNull) instead of omitting the key.
     */
    suspend fun updateEvent(
        paradeId: String,
        eventId: String,
        veranstalter: String?,
        startTime: String?,
        endTime: String?,
        clearEndTime: Boolean
    ): ApiResult<ParadeEvent> = try {
        val response = client.patch("$baseUrl/api/parades/$paradeId/events/$eventId") {
            // The providers run on every call, so a changed token is picked up. A null result
            // drops that header instead of sending an empty one.
            deviceIdProvider()?.let { header("x-device-id", it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // Null fields are omitted. With all of them null, the body is an empty object {}.
                if (veranstalter != null) put("veranstalter", veranstalter)
                if (startTime != null) put("start_time", startTime)
                // A given endTime wins over clearEndTime. With endTime null and clearEndTime
                // false, the key is left out and the end time stays as is.
                when {
                    endTime != null -> put("end_time", endTime)
                    clearEndTime -> put("end_time", JsonNull)
                }
            })
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body<ParadeEvent>())
        } else {
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: HttpRequestTimeoutException) {
        // Timeouts are reported apart from other I/O errors.
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (e: IOException) {
        // Timeouts never reach this branch, because the catch above takes them first.
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: CancellationException) {
        // Must not be swallowed; propagate so coroutine cancellation works.
        throw e
    } catch (e: Exception) {
        // Cancellation is rethrown above, so only other failures end here, including a failure to
        // read the success body.
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

}
