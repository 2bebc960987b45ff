/*
 * Checks that ApiClient turns each kind of failure into the same ApiResult.Error for five calls.
 * The failures are a real 401 from the backend for a wrong password, statuses and a non-JSON 200
 * made up by an OkHttp interceptor, a thrown request timeout, and a refused connection to a closed
 * loopback port. client builds an ApiClient whose OkHttp engine may carry an interceptor,
 * answering turns that interceptor into a canned response, and assertAll runs failures and
 * compares each result with one expected error.
 */
package app.brineria.android.data.api

import app.brineria.android.TestBackend
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** How ApiClient turns answers and transport failures into German [ApiResult.Error]s. */
class ApiClientErrorTest {
    /**
     * An interceptor that answers or throws without calling proceed ends the request inside
     * OkHttp, so no connection to url is ever made.
     */
    private fun client(url: String = "http://127.0.0.1:9", interceptor: Interceptor? = null) = ApiClient(
        engine = OkHttp.create { interceptor?.let(::addInterceptor) },
        baseUrl = url,
        deviceIdProvider = { "geraet-1" },
        accessTokenProvider = { "token-1" },
    )

    /**
     * Status and body come only from here; the response message is left empty.
     */
    private fun answering(status: Int, body: String) = client(interceptor = { chain ->
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
            .body(body.toResponseBody()).build()
    })

    /** The same failure through the calls of the dashboard, login and join screens. */
    private fun ApiClient.failures(): List<ApiResult<*>> = runBlocking {
        listOf(listParades(), createParade("Umzug"), joinParade("AB12CD", "Handy", "participant"), login("a@b.example", "pw"), refresh("r"))
    }

    /**
     * Each of the five results must equal expected, so both message and code have to match on
     * every call path.
     */
    private fun assertAll(expected: ApiResult.Error, client: ApiClient) =
        client.failures().forEach { assertEquals(expected, it) }

    @Test
    fun statusTimeoutAndConnectionFailuresGetTheirGermanMessage() {
        // The 401 case uses a real login with a wrong password against the backend, not the
        // interceptor.
        assertEquals(
            ApiResult.Error("E-Mail oder Passwort falsch", 401),
            runBlocking { TestBackend.otherClient("geraet-2").login(TestBackend.ORGANISER, "falsch") },
        )
        assertAll(ApiResult.Error("Keine Berechtigung", 403), answering(403, ""))
        assertAll(ApiResult.Error("Serverfehler (502)", 502), answering(502, "<html>Bad Gateway</html>"))
        // A 200 whose body cannot be parsed must give UNEXPECTED, and no code is passed.
        assertAll(ApiResult.Error(ApiResult.UNEXPECTED), answering(200, "kein JSON"))
        assertAll(
            ApiResult.Error(ApiResult.TIMEOUT),
            client(interceptor = { throw HttpRequestTimeoutException(it.request().url.toString(), 30_000L, null) }),
        )
        // Binding port 0 picks a free port, and use closes it again at once, so the client finds
        // nothing listening there.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertAll(ApiResult.Error(ApiResult.NO_CONNECTION), client("http://127.0.0.1:$closedPort"))
    }
}
