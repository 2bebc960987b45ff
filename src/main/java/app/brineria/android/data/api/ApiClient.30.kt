package app.brineria.android.data.api

import app.brineria.android.data.model.PermitStatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ApiClient(
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
    private val client: HttpClient,
) {

    private companion object {
        private const val DEVICE_HEADER = "x-device-id"
    }

    /**
     * Uploads a permit document for an event as a multipart request
     * (`POST /api/parades/:paradeId/events/:eventId/permit`) and maps the
     * outcome to an [ApiResult].
     */
    suspend fun uploadPermit(
        paradeId: String,
        eventId: String,
        fileBytes: ByteArray,
        fileName: String,
        contentType: String,
    ): ApiResult<PermitStatusResponse> {
        val method = HttpMethod.Post
        val path = "/api/parades/$paradeId/events/$eventId/permit"
        return try {
            val response = client.request(baseUrl + path) {
                this.method = method
                // Providers run per request; a null result leaves the header out instead of
                // sending an empty value.
                deviceIdProvider()?.let { headers.append(DEVICE_HEADER, it) }
                accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append(
                                key = "file",
                                value = fileBytes,
                                headers = Headers.build {
                                    // The part's content type is taken as given by the caller.
                                    append(HttpHeaders.ContentType, contentType)
                                    append(
                                        HttpHeaders.ContentDisposition,
                                        "filename=\"$fileName\"",
                                    )
                                },
                            )
                        },
                    ),
                )
            }
            // Any non-2xx status yields an Error carrying the numeric status; the body is read
            // only for the message.
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PermitStatusResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // HttpRequestTimeoutException is an IOException in Ktor, so this catch must stay above
            // the IOException one or timeouts would be reported as lost connections.
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            // Reached also when a 2xx body cannot be decoded as PermitStatusResponse; cancellation
            // never gets here because it is rethrown above.
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

}
