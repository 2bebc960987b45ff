/*
 * Wraps each backend endpoint the app calls in a suspend method that returns an ApiResult instead
 * of throwing. Each method builds one Ktor request and attaches the device id and bearer token
 * that the two provider functions return at call time. It then checks the status itself, because
 * the client is set up not to throw on non-2xx codes. Successful bodies are decoded with ApiJson
 * into the method's result type, and failures go through errorMessage, which prefers the server's
 * error text over a status-based fallback. Some methods go through the shared execute or safeCall
 * helpers and the rest repeat the same try/catch inline; every endpoint method rethrows
 * cancellation and turns timeouts, I/O failures and other exceptions into fixed German messages.
 */
package app.brineria.android.data.api

import app.brineria.android.data.model.ApiErrorBody
import app.brineria.android.data.model.ApiJson
import app.brineria.android.data.model.AuthSession
import app.brineria.android.data.model.CentralPosition
import app.brineria.android.data.model.CreateParadeResponse
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.JoinParadeResponse
import app.brineria.android.data.model.LatLng
import app.brineria.android.data.model.LatestPositionsResponse
import app.brineria.android.data.model.OrdnerPosition
import app.brineria.android.data.model.Parade
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.data.model.ParadeListResponse
import app.brineria.android.data.model.PermitStatusResponse
import app.brineria.android.data.model.PermitUrlResponse
import app.brineria.android.data.model.PlannedRouteResponse
import app.brineria.android.data.model.RoutingResponse
import app.brineria.android.data.model.SuccessResponse
import app.brineria.android.data.model.UploadLinkResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Thin HTTP client for the backend.
 * ApiClient ist der HTTP-Kommunikationspunkt der App.
 * Er kapselt Header-, Token- und Parameterlogik gegenüber dem Backend.
 *
 * [baseUrl] must end without a trailing slash.
 *
 * [deviceIdProvider] is a suspend function that returns the device id
 * or null if none is available. When present it is sent as the `x-device-id` header.
 *
 * [accessTokenProvider] returns the access token, sent as a bearer `Authorization` header when present.
 * Each request reads the device id and token afresh, so a changed token applies from the next
 * call.
 *
 * Transport errors (timeout, I/O, other exceptions) are caught here and mapped to
 * [ApiResult.Error] so call sites never deal with exceptions.
 */
class ApiClient(
    engine: HttpClientEngine = OkHttp.create(),
    private val baseUrl: String,
    private val deviceIdProvider: suspend () -> String?,
    private val accessTokenProvider: suspend () -> String?,
) {

    /**
     * One client per ApiClient instance, shared by every call. The engine is a constructor
     * parameter that defaults to OkHttp, so any HttpClientEngine can back the same configuration.
     */
    private val client = HttpClient(engine) {
        // With expectSuccess off, Ktor hands back 4xx and 5xx responses instead of throwing. That
        // is why every method checks response.status.isSuccess() itself and builds ApiResult.Error
        // from errorMessage and the numeric status.
        expectSuccess = false
        install(ContentNegotiation) {
            // Every body() call decodes through ApiJson, the same Json instance errorMessage uses
            // for ApiErrorBody, so success and error bodies are read with one configuration.
            json(ApiJson)
        }
        install(HttpTimeout) {
            // Establishing the connection may take up to 10 s, while the whole request, including
            // reading the response body, is capped at 30 s.
            connectTimeoutMillis = 10_000
            // When the 30 s request limit is exceeded, HttpRequestTimeoutException is thrown,
            // which the methods map to the timeout message.
            requestTimeoutMillis = 30_000
        }
    }

    /**
     * Goes through execute with an empty builder block, so the request carries only the device and
     * bearer headers, and the JSON reply is decoded into ParadeListResponse.
     */
    suspend fun listParades(): ApiResult<ParadeListResponse> =
        execute(HttpMethod.Get, "/api/parades") {}

    /**
     * Writes out inline the same flow execute provides: headers, a JSON body from
     * CreateParadeRequest, a status check, then decoding.
     */
    suspend fun createParade(name: String): ApiResult<CreateParadeResponse> =
        try {
            val response =
                client.post("$baseUrl/api/parades") {
                    // The provider is called inside the request builder on every request, so a
                    // device id that becomes available after construction is picked up. A null
                    // result adds no header at all rather than an empty one.
                    deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
                    // The token is also read per request, so a refreshed token applies from the
                    // next call onward; without a token the request goes out unauthenticated.
                    accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                    // ContentNegotiation chooses the JSON converter by this content type when it
                    // serializes the request object given to setBody.
                    contentType(ContentType.Application.Json)
                    setBody(CreateParadeRequest(name = name))
                }
            if (response.status.isSuccess()) {
                // The body type is inferred from the declared ApiResult<CreateParadeResponse>. A
                // 2xx body that fails to decode throws inside the try and ends in the generic
                // branch, not as a Success.
                ApiResult.Success(response.body())
            } else {
                // The status code travels with the message, so a caller can tell, for example, a
                // 401 from a 404 without parsing text.
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Caught first and rethrown so that cancelling the calling coroutine stops the call
            // instead of being turned into an error result; the Exception branch below would
            // otherwise swallow it.
            throw e
        } catch (_: HttpRequestTimeoutException) {
            // This branch must stay above the IOException one. Ktor's HttpRequestTimeoutException
            // is an IOException, so the reverse order would report timeouts as a lost connection.
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            // Anything else, including a failed decode of a successful body, becomes an Error with
            // no status code.
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    // ---------- Parades ----------

    suspend fun getParade(paradeId: String): ApiResult<Parade> =
        execute<Parade>(HttpMethod.Get, "/api/parades/$paradeId") {}

    /**
     * Partial update of the parade name only; the body is a hand-built JsonObject holding the
     * single name key rather than a request class.
     */
    suspend fun updateParade(paradeId: String, name: String): ApiResult<Parade> = try {
        val response = client.patch("$baseUrl/api/parades/$paradeId") {
            deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) })
        }
        if (response.status.isSuccess()) {
            // The result type is named explicitly in body<Parade>() here, while other methods let
            // it be inferred from the return type.
            ApiResult.Success(response.body<Parade>())
        } else {
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: HttpRequestTimeoutException) {
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (_: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (_: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    // Sends the delete request with device and access headers and maps the outcome to an ApiResult.
    suspend fun deleteParade(paradeId: String): ApiResult<SuccessResponse> = try {
        // Uses the generic request builder with the URL and method set inside it, which sends the
        // same request as calling client.delete on that URL.
        val response = client.request {
            url(baseUrl + "/api/parades/$paradeId")
            method = HttpMethod.Delete
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        // The negated check only swaps the order of the two branches; the outcomes match the other
        // methods.
        if (!response.status.isSuccess()) {
            ApiResult.Error(errorMessage(response), response.status.value)
        } else {
            ApiResult.Success(response.body<SuccessResponse>())
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpRequestTimeoutException) {
        ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
    } catch (e: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    /**
     * Joins by invite code; deviceName and role are optional and are handed on as given.
     */
    suspend fun joinParade(
        inviteCode: String,
        deviceName: String?,
        role: String?,
    ): ApiResult<JoinParadeResponse> = try {
        val response = client.post("$baseUrl/api/parades/join") {
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            // Arguments are positional, so they must stay in the order inviteCode, deviceName,
            // role to match JoinParadeRequest.
            setBody(JoinParadeRequest(inviteCode, deviceName, role))
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body())
        } else {
            ApiResult.Error(errorMessage(response), code = response.status.value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpRequestTimeoutException) {
        // Uses the companion constants, whose text equals the inline literals in the other
        // methods, so a caller sees the same messages either way.
        ApiResult.Error(TIMEOUT_ERROR)
    } catch (e: IOException) {
        ApiResult.Error(NO_CONNECTION)
    } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
        // The @Suppress only silences a lint rule about catching Exception and does not change the
        // catch.
        ApiResult.Error(GENERIC_ERROR)
    }

    /**
     * Lists the devices of one parade by putting the parade id in the path.
     */
    suspend fun getDevices(paradeId: String): ApiResult<List<Device>> = try {
        val response = client.get("$baseUrl/api/parades/$paradeId/devices") {
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        if (response.status.isSuccess()) {
            // The explicit List<Device> type means a JSON array is expected at the top level of a
            // 2xx body.
            ApiResult.Success(response.body<List<Device>>())
        } else {
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: HttpRequestTimeoutException) {
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (_: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (_: Exception) {
        // Unerwartete Client-Fehler oder Serialisierungsfehler einer erfolgreichen
        // Antwort nicht als Absturz durchreichen.
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    // Only the fields that are non-null are sent.
    suspend fun updateDevice(deviceId: String, name: String? = null, role: String? = null): ApiResult<SuccessResponse> = safeCall {
        // Only the request call sits in the safeCall block. safeCall runs it inside its own try,
        // so failures in the providers or in sending are mapped the same way as in the inline
        // methods.
        client.patch("$baseUrl/api/devices/$deviceId") {
            deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            // With name and role both null, an empty JSON object is still sent. With only role
            // set, the object carries just the role key, so the server sees no name field at all.
            setBody(buildJsonObject {
                if (name != null) put("name", name)
                if (role != null) put("role", role)
            })
        }
    }

    /**
     * Inline with a block that is not crossinline, so a suspending client call written in the
     * block may run here, and T is reified so body() decodes into the caller's declared type.
     * Unlike execute, it leaves the URL, method and headers to the block.
     */
    private suspend inline fun <reified T> safeCall(block: () -> HttpResponse): ApiResult<T> = try {
        val response = block()
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body())
        } else {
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

    suspend fun deleteDevice(deviceId: String): ApiResult<SuccessResponse> = try {
        // Deletes the device named in the path. The x-device-id header still carries the id from
        // the provider, which is a separate value from the deviceId argument and may differ from
        // it.
        val response = client.delete("$baseUrl/api/devices/$deviceId") {
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body())
        } else {
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: HttpRequestTimeoutException) {
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (cause: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (cause: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    // Sends the device position; failures are mapped to ApiResult.Error, cancellation is rethrown.
    suspend fun postPosition(deviceId: String, latitude: Double, longitude: Double): ApiResult<SuccessResponse> {
        return try {
            // Same POST path as createCentralPosition; the two calls differ only in the request
            // body, here a DevicePositionRequest.
            val response = client.post("$baseUrl/api/positions") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                // Arguments are positional in the order deviceId, latitude, longitude; the two
                // Double values would compile in either order, so a swap would go unnoticed.
                setBody(DevicePositionRequest(deviceId, latitude, longitude))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<SuccessResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    /** GET /api/parades/{id}/positions - aktuelle Standorte der Parade. */
    suspend fun getLatestPositions(paradeId: String): ApiResult<LatestPositionsResponse> =
        execute(
            method = HttpMethod.Get,
            path = "/api/parades/$paradeId/positions"
        )

    /** GET /api/positions?paradeId=...: lesen der zentralen Positionen zu einem Umzug. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun getCentralPositions(paradeId: String): ApiResult<List<CentralPosition>> {
        // Unlike getLatestPositions, the parade id goes into the query string through parameter(),
        // which URL-encodes it, rather than into the path.
        return try {
            // client.request with the URL given and the method set inside the builder behaves like
            // client.get on the same URL.
            val response = client.request("$baseUrl/api/positions") {
                method = HttpMethod.Get
                deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                parameter("paradeId", paradeId)
            }
            if (response.status.isSuccess()) {
                // Decoded as a top-level JSON array of CentralPosition.
                ApiResult.Success(response.body<List<CentralPosition>>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    suspend fun createCentralPosition(
        paradeId: String,
        name: String,
        lat: Double,
        lng: Double,
        description: String?,
    ): ApiResult<CentralPosition> {
        return try {
            // client.post is called without a URL, and the URL is set inside the builder with
            // url(), which leads to the same request.
            val response = client.post {
                url("$baseUrl/api/positions")
                deviceIdProvider()?.let { deviceId ->
                    headers.append(HEADER_DEVICE_ID, deviceId)
                }
                accessTokenProvider()?.let { token ->
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                }
                contentType(ContentType.Application.Json)
                // Named arguments keep the mapping right even if CentralPositionCreateRequest's
                // constructor order changes.
                setBody(
                    CentralPositionCreateRequest(
                        paradeId = paradeId,
                        name = name,
                        lat = lat,
                        lng = lng,
                        description = description,
                    ),
                )
            }
            if (!response.status.isSuccess()) {
                // Returning from inside the try hands the Error back directly, so the Success line
                // below runs only for a 2xx status.
                return ApiResult.Error(errorMessage(response), response.status.value)
            }
            ApiResult.Success(response.body<CentralPosition>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    suspend fun updateCentralPosition(
        id: String,
        name: String,
        lat: Double,
        lng: Double,
        description: String?,
    ): ApiResult<CentralPosition> {
        return try {
            // PATCH on the collection path, so in this request the position is identified only by
            // the id carried in the body.
            val response = client.patch("$baseUrl/api/positions") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                // Arguments are positional, so the order id, name, lat, lng, description must
                // match CentralPositionUpdateRequest; lat and lng are both Double and would
                // compile swapped.
                setBody(
                    CentralPositionUpdateRequest(
                        id,
                        name,
                        lat,
                        lng,
                        description,
                    )
                )
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<CentralPosition>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (exception: CancellationException) {
            // Cancellation has to reach the calling coroutine.
            throw exception
        } catch (_: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    /**
     * Löscht eine vorhandene zentrale Position serverseitig.
     * Die Lösch-API erwartet nur die id als URL-Parameter.
     */
    suspend fun deleteCentralPosition(id: String): ApiResult<SuccessResponse> {
        return try {
            val response = client.request("$baseUrl/api/positions") {
                method = HttpMethod.Delete
                deviceIdProvider()?.let { deviceId -> headers.append(HEADER_DEVICE_ID, deviceId) }
                // bearerAuth appends the same Authorization header with the Bearer prefix that the
                // other methods write by hand.
                accessTokenProvider()?.let { accessToken -> bearerAuth(accessToken) }
                // The id goes in the query string, which parameter() URL-encodes.
                parameter("id", id)
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<SuccessResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    /** Fetches device positions for the given parade. */
    suspend fun getDevicePositions(paradeId: String): ApiResult<Map<String, List<String>>> =
        execute<Map<String, List<String>>>(HttpMethod.Get, "/api/device-positions") {
            // The query parameter is added in the configure block, which execute runs after it has
            // set the URL, the method and the standard headers.
            parameter("paradeId", paradeId)
        }

    // Saves the positions chosen for this device in the given parade.
    suspend fun saveDevicePositions(
        deviceId: String,
        positionIds: List<String>,
        paradeId: String
    ): ApiResult<SuccessResponse> = execute(HttpMethod.Post, "/api/device-positions") {
        // execute has no body handling of its own, so this content type and body are all that make
        // the call a JSON POST.
        contentType(ContentType.Application.Json)
        // Positional in the order deviceId, positionIds, paradeId, which differs from neither the
        // method's order nor a named call; keep it aligned with SaveDevicePositionsRequest.
        setBody(SaveDevicePositionsRequest(deviceId, positionIds, paradeId))
    }

    // Loads the Ordner positions for one parade, sending the device and access token
    // headers, and maps transport and server failures to error results.
    suspend fun getOrdnerPositions(paradeId: String): ApiResult<List<OrdnerPosition>> {
        return try {
            val response = client.request("$baseUrl/api/ordner-positions") {
                method = HttpMethod.Get
                deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { token ->
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                }
                // The parade id is sent as a URL-encoded query parameter rather than as a path
                // segment.
                parameter("paradeId", paradeId)
            }

            // Returning early keeps the success decode on the last line; a non-2xx status never
            // reaches it.
            if (!response.status.isSuccess()) {
                return ApiResult.Error(errorMessage(response), response.status.value)
            }

            ApiResult.Success(response.body<List<OrdnerPosition>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    // Posts a new Ordner position and maps the server response to an ApiResult.
    suspend fun createOrdnerPosition(
        deviceId: String,
        paradeId: String,
        latitude: Double,
        longitude: Double,
        positionName: String?,
    ): ApiResult<OrdnerPosition> =
        try {
            val response = client.post("$baseUrl/api/ordner-positions") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { bearerAuth(it) }
                contentType(ContentType.Application.Json)
                // The argument order deviceId, paradeId, positionName, latitude, longitude differs
                // from this method's parameter order, because the arguments are positional and
                // must follow the request constructor.
                setBody(OrdnerPositionRequest(deviceId, paradeId, positionName, latitude, longitude))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<OrdnerPosition>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    // Deletes the steward position with the given id on the server.
    suspend fun deleteOrdnerPosition(positionId: String): ApiResult<SuccessResponse> =
        execute(HttpMethod.Delete, "/api/ordner-positions/$positionId") {}

    /**
     * Reads the planned route by query parameter; execute's type argument is spelled out here,
     * while other callers let it be inferred.
     */
    suspend fun getPlannedRoute(paradeId: String): ApiResult<PlannedRouteResponse> =
        execute<PlannedRouteResponse>(HttpMethod.Get, "/api/routes/planned") {
            parameter("paradeId", paradeId)
        }

    // Sends the planned route with device and access-token headers and maps the outcome
    // or any failure to an ApiResult.
    suspend fun savePlannedRoute(
        paradeId: String,
        routePoints: List<LatLng>,
        waypoints: List<LatLng>,
    ): ApiResult<SuccessResponse> = try {
        // Writes the planned route to the same path getPlannedRoute reads from, as a POST with a
        // JSON body.
        val response = client.post("$baseUrl/api/routes/planned") {
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            // routePoints and waypoints are both List<LatLng>, so passing them in swapped order
            // would still compile and send them under each other's fields.
            setBody(SavePlannedRouteRequest(paradeId, routePoints, waypoints))
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(response.body<SuccessResponse>())
        } else {
            ApiResult.Error(errorMessage(response), response.status.value)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpRequestTimeoutException) {
        ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
    } catch (e: IOException) {
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: Exception) {
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    // -- planned route deletion ------------------------------------------------

    /**
     * Deletes the planned route of the given parade. Timeouts, connection problems and
     * other failures are reported as [ApiResult.Error]; cancellation is rethrown.
     */
    suspend fun deletePlannedRoute(paradeId: String): ApiResult<SuccessResponse> =
        try {
            // DELETE on the same path, with the parade chosen by query parameter rather than by a
            // body.
            val response: HttpResponse = client.delete("$baseUrl/api/routes/planned") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                parameter("paradeId", paradeId)
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<SuccessResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    suspend fun calculateRoute(waypoints: List<LatLng>): ApiResult<RoutingResponse> {
        return try {
            val response = client.post("$baseUrl/api/routing") {
                // Ktor's header() skips a null value, so a missing device id sends no header, the
                // same result as the ?.let form used elsewhere.
                header(HEADER_DEVICE_ID, deviceIdProvider())
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                contentType(ContentType.Application.Json)
                // Only the waypoints are sent; the response carries the route the server computes
                // from them.
                setBody(CalculateRouteRequest(waypoints))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<RoutingResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate to the caller's coroutine scope
            // instead of being mapped to an ApiResult.Error.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error(message = "Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error(message = "Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error(message = "Unerwarteter Fehler bei der Anfrage")
        }
    }

    suspend fun getLiveRoute(paradeId: String): ApiResult<PlannedRouteResponse> {
        return try {
            // Reads the parade's route from a per-parade path, decoded into the same
            // PlannedRouteResponse model getPlannedRoute uses.
            val response = client.get("$baseUrl/api/parades/$paradeId/route") {
                deviceIdProvider()?.let { deviceId ->
                    header(HEADER_DEVICE_ID, deviceId)
                }
                accessTokenProvider()?.let { accessToken ->
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
            }

            // Same status split as the other methods, so an unknown parade shows up as an Error
            // carrying the server's status code.
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PlannedRouteResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (exception: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (exception: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    /**
     * Goes through execute with the default empty configure block; the element type comes from the
     * declared return type.
     */
    suspend fun getEvents(paradeId: String): ApiResult<List<ParadeEvent>> =
        execute(HttpMethod.Get, "/api/parades/$paradeId/events")

    // Creates a parade event on the server and maps the outcome to an ApiResult.
    suspend fun createEvent(
        paradeId: String,
        veranstalter: String,
        startTime: String,
        endTime: String?,
    ): ApiResult<ParadeEvent> {
        // The path is built once and joined to baseUrl at the call; baseUrl must have no trailing
        // slash so the join does not double it.
        val path = "/api/parades/$paradeId/events"
        return try {
            val response = client.post(baseUrl + path) {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                // setBody comes before contentType here; both only fill in the builder, and
                // serialization happens when the request is sent, so the order makes no
                // difference.
                setBody(CreateEventRequest(veranstalter, startTime, endTime))
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                ApiResult.Error(errorMessage(response), response.status.value)
            } else {
                ApiResult.Success(response.body<ParadeEvent>())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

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
        // Partial update: as in updateDevice, null arguments leave their keys out of the body, so
        // the server receives only the fields being changed.
        val response = client.patch("$baseUrl/api/parades/$paradeId/events/$eventId") {
            deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
            accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // Keys are written as literal strings, so their snake_case spelling is fixed here
                // and does not follow any model class.
                if (veranstalter != null) put("veranstalter", veranstalter)
                if (startTime != null) put("start_time", startTime)
                // Worked cases: with endTime set, its value is sent even if clearEndTime is true,
                // because the first branch wins; with endTime null and clearEndTime false, no
                // end_time key is sent at all.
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
        ApiResult.Error("Keine Verbindung zum Server")
    } catch (e: CancellationException) {
        // Must not be swallowed; propagate so coroutine cancellation works.
        throw e
    } catch (e: Exception) {
        // Listed last, so the CancellationException branch above it is tried first.
        // CancellationException is not an IOException, so the earlier I/O branches never take it.
        ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
    }

    // Sends a DELETE without a body.
    suspend fun deleteEvent(paradeId: String, eventId: String): ApiResult<SuccessResponse> =
        execute(HttpMethod.Delete, "/api/parades/$paradeId/events/$eventId") {}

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
        // The same permit path is also used by getPermitUrl (GET) and deletePermit (DELETE).
        val path = "/api/parades/$paradeId/events/$eventId/permit"
        return try {
            // No JSON content type is set: MultiPartFormDataContent supplies its own
            // multipart/form-data type together with the boundary.
            val response = client.request(baseUrl + path) {
                method = HttpMethod.Post
                deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            // The request holds a single form part under the key file, containing
                            // the raw bytes.
                            append(
                                key = "file",
                                value = fileBytes,
                                headers = Headers.build {
                                    // Here contentType is the String parameter, the MIME type of
                                    // the file itself, not the content type of the whole request.
                                    append(HttpHeaders.ContentType, contentType)
                                    // The part's Content-Disposition carries the file name in
                                    // quotes, so the server receives the caller's file name.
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
            if (response.status.isSuccess()) {
                // The reply is a PermitStatusResponse, the same type deletePermit returns.
                ApiResult.Success(response.body<PermitStatusResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeit\u00fcberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    // ─── Permits ────────────────────────────────────────────────

    suspend fun getPermitUrl(paradeId: String, eventId: String): ApiResult<PermitUrlResponse> {
        return try {
            // GET on the permit path returns a URL response, while POST and DELETE on the same
            // path return PermitStatusResponse.
            val response = client.get("$baseUrl/api/parades/$paradeId/events/$eventId/permit") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PermitUrlResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    suspend fun deletePermit(
        paradeId: String,
        eventId: String
    ): ApiResult<PermitStatusResponse> =
        try {
            // Removes the permit of one event; there is no body, only the path and the headers.
            val response = client.delete("$baseUrl/api/parades/$paradeId/events/$eventId/permit") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<PermitStatusResponse>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (_: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (_: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    // Requests an upload link for a parade event; failures are mapped to ApiResult.Error.
    suspend fun createUploadLink(paradeId: String, eventId: String): ApiResult<UploadLinkResponse> {
        return try {
            // POST with no body, so only the path and the headers identify the event.
            val response = client.post("$baseUrl/api/parades/$paradeId/events/$eventId/upload-link") {
                deviceIdProvider()?.let { headers.append(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            }

            if (response.status.isSuccess()) {
                // The type for body() is inferred as UploadLinkResponse from the function's return
                // type.
                ApiResult.Success(response.body())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }
    }

    /**
     * Goes through execute, so a device id and any stored token are sent along with the
     * credentials.
     */
    suspend fun login(email: String, password: String): ApiResult<AuthSession> =
        execute<AuthSession>(HttpMethod.Post, "/api/auth/login") {
            contentType(ContentType.Application.Json)
            // Named arguments keep email and password from being swapped, since both are Strings.
            setBody(LoginRequest(email = email, password = password))
        }

    /**
     * Erneuert die Sitzung mit einem Refresh-Token und ergänzt Geräte-Kennung sowie
     * einen vorhandenen Bearer-Token.
     */
    suspend fun refresh(refreshToken: String): ApiResult<AuthSession> =
        try {
            val response = client.post("$baseUrl/api/auth/refresh") {
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                // jsonBody sets the JSON content type and the body in one step.
                jsonBody(RefreshRequest(refreshToken))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body<AuthSession>())
            } else {
                ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    /**
     * Reified B lets setBody keep the body's static type, so ContentNegotiation serializes it with
     * the matching serializer.
     */
    private inline fun <reified B> HttpRequestBuilder.jsonBody(body: B) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Shared request path for the shorter methods. It joins baseUrl and path with nothing between
     * them, so path must start with a slash, as "/api/parades" does. Decoding and error mapping
     * match the inline methods.
     */
    private suspend inline fun <reified T : Any> execute(
        method: HttpMethod,
        path: String,
        noinline configure: HttpRequestBuilder.() -> Unit = {},
    ): ApiResult<T> =
        try {
            val response = client.request {
                url("$baseUrl$path")
                // this.method is needed because the parameter named method shadows the builder's
                // property.
                this.method = method
                deviceIdProvider()?.let { header(HEADER_DEVICE_ID, it) }
                accessTokenProvider()?.let {
                    header(HttpHeaders.Authorization, "Bearer $it")
                }
                // configure runs last, after the URL, method and standard headers, so a caller's
                // block can add a body or query parameters on top of them.
                configure()
            }
            when {
                // The reified T makes body<T>() decode into the type the caller declared, such as
                // AuthSession for login.
                response.status.isSuccess() -> ApiResult.Success(response.body<T>())
                else -> ApiResult.Error(errorMessage(response), response.status.value)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            ApiResult.Error("Zeitüberschreitung bei der Verbindung zum Server")
        } catch (e: IOException) {
            ApiResult.Error("Keine Verbindung zum Server")
        } catch (e: Exception) {
            ApiResult.Error("Unerwarteter Fehler bei der Anfrage")
        }

    // Prefers the server's error text; falls back to a message derived from the status code.
    private suspend fun errorMessage(response: HttpResponse): String {
        val raw = try {
            // Reads the raw error body; if reading fails, no text is available, the decode step
            // below fails in turn, and the status fallback is used.
            response.bodyAsText()
        } catch (e: Exception) {
            ""
        }
        val apiMessage = try {
            // Expects a JSON object with an error field, whose text is then returned; a body that
            // is not such JSON, such as an HTML error page, fails to decode and gives null.
            ApiJson.decodeFromString<ApiErrorBody>(raw).error
        } catch (e: Exception) {
            null
        }
        // Null and blank are treated alike, so an error field holding only spaces also falls back
        // to ApiResult.fallbackMessage for the status code, for example 503.
        return if (apiMessage.isNullOrBlank()) ApiResult.fallbackMessage(response.status.value) else apiMessage
    }

    private companion object {
        /**
         * Header name used for the device id in every request.
         */
        const val HEADER_DEVICE_ID = "x-device-id"
        /**
         * Messages used by joinParade; the other methods repeat the same text inline, so changing
         * a wording means editing both places.
         */
        private const val GENERIC_ERROR = "Unerwarteter Fehler bei der Anfrage"
        private const val NO_CONNECTION = "Keine Verbindung zum Server"
        private const val TIMEOUT_ERROR = "Zeitüberschreitung bei der Verbindung zum Server"
        private val ISO_TIMESTAMP_REGEX = Regex(
            "\\b\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?\\b"
        )
        private const val UNKNOWN_SERVER_ERROR = "Unbekannter Server-Fehler"
    }
}
