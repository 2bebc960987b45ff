package app.brineria.android.data.repo

import app.brineria.android.TestBackend
import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.AuthSession
import app.brineria.android.data.model.ParadeListResponse
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** withAuthRetry against the stand-in backend: an access token it no longer knows answers 401. */
@RunWith(RobolectricTestRunner::class)
class AuthRetryTest {
    @Test
    fun anAuthFailureRefreshesOnceAndRepeatsTheCallOnce() = runBlocking {
        TestBackend.start()
        val c = TestBackend.container()
        val store = c.sessionStore
        val fresh = (c.apiClient.login(TestBackend.ORGANISER, TestBackend.PASSWORD) as ApiResult.Success).data
        store.setAuthSession(fresh.copy(accessToken = "abgelaufen"))
        var calls = 0
        val listed = c.authRepository.withAuthRetry { calls++; c.apiClient.listParades() }
        assertTrue(listed is ApiResult.Success)
        assertEquals(2, calls)
        assertNotEquals("abgelaufen", store.accessToken())

        // A second 401/403 after the refresh is handed back, not retried again.
        calls = 0
        val denied = c.authRepository.withAuthRetry { calls++; ApiResult.Error("Keine Berechtigung", 403) }
        assertEquals(403, (denied as ApiResult.Error).code)
        assertEquals(2, calls)

        // Two calls failing together refresh once: the second one must not spend the rotated refresh token.
        store.setAuthSession(store.authSession()!!.copy(accessToken = "abgelaufen"))
        val arrived = AtomicInteger()
        suspend fun together(): ApiResult<ParadeListResponse> {
            var first = true
            return c.authRepository.withAuthRetry {
                if (first) { first = false; arrived.incrementAndGet(); while (arrived.get() < 2) delay(10) }
                c.apiClient.listParades()
            }
        }
        assertTrue(listOf(async { together() }, async { together() }).awaitAll().all { it is ApiResult.Success })

        // A refresh that gets no answer keeps the session; one the server rejects (4xx) clears it.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val offline = AuthRepository(ApiClient(baseUrl = "http://127.0.0.1:$closedPort", deviceIdProvider = { "x" }, accessTokenProvider = { null }), store)
        store.setAuthSession(AuthSession("abgelaufen", "unbekannt"))
        offline.withAuthRetry { ApiResult.Error("Nicht angemeldet", 401) }
        assertNotNull(store.authSession())
        val rejected = c.paradeRepository.listParades()
        assertEquals(401, (rejected as ApiResult.Error).code)
        assertNull(store.authSession())

        // Without a session nothing is refreshed and the call runs once.
        calls = 0
        c.authRepository.withAuthRetry { calls++; c.apiClient.listParades() }
        assertEquals(1, calls)
    }
}
