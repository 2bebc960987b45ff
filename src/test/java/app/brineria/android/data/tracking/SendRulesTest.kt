/*
 * Tests what TrackingService posts. SendPolicy.shouldSend decides from the last sent fix, the new
 * coordinates and the elapsed time, and PositionBuffer holds unsent entries capped by count and
 * age. The end-to-end test runs the service through Link, a loopback relay to the backend that can
 * be taken down. It feeds fixes through Robolectric's LocationManager shadow and watches the
 * organiser's SSE stream, checking that fixes refused while the link was down arrive later, in
 * order. Waits poll with a ten-second limit instead of sleeping a fixed time.
 */
package app.brineria.android.data.tracking

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.brineria.android.TestBackend
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.api.LiveUpdate
import app.brineria.android.data.api.SseClient
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What TrackingService posts: SendPolicy's throttle, PositionBuffer's backlog, and a failed send sent later. */
@RunWith(RobolectricTestRunner::class)
class SendRulesTest {
    @Test
    fun policyThrottlesByDistanceAndSilence() {
        // With no previous fix, the first fix is sent.
        assertTrue(SendPolicy.shouldSend(null, 50.0, 7.0, 0))
        // Against a fix at time 0: 5.6 m after 29 999 ms is not sent, 11 m after 1 000 ms is sent,
        // and no movement after 30 000 ms is sent, so either enough distance or 30 000 ms of
        // silence triggers a send.
        val last = SendPolicy.SentFix(50.0, 7.0, 0)
        assertFalse(SendPolicy.shouldSend(last, 50.00005, 7.0, 29_999)) // about 5.6 m
        assertTrue(SendPolicy.shouldSend(last, 50.0001, 7.0, 1_000)) // about 11 m
        assertTrue(SendPolicy.shouldSend(last, 50.0, 7.0, 30_000))
    }

    @Test
    fun bufferKeepsOrderCapAndAge() {
        val buffer = PositionBuffer()
        // Adding MAX_ENTRIES + 2 entries with latitudes 0, 1, 2 and so on pushes out the two
        // oldest, so the first poll returns latitude 2.
        repeat(PositionBuffer.MAX_ENTRIES + 2) { buffer.add(PositionBuffer.Entry(it.toDouble(), 0.0, 0), 0) }
        val first = buffer.poll(0)!!
        assertEquals(2.0, first.latitude, 0.0)
        // requeueFirst puts a failed entry back at the head, so it comes out again before 3.
        buffer.requeueFirst(first)
        assertEquals(listOf(2.0, 3.0), listOf(buffer.poll(0)!!.latitude, buffer.poll(0)!!.latitude))

        val aging = PositionBuffer()
        aging.add(PositionBuffer.Entry(1.0, 0.0, 0), 0)
        aging.add(PositionBuffer.Entry(2.0, 0.0, 60_000), 60_000)
        // At time MAX_AGE_MS + 1 the entry recorded at 0 is past MAX_AGE_MS and is dropped, while
        // the entry recorded at 60 000 is still young enough and is returned.
        assertEquals(2.0, aging.poll(PositionBuffer.MAX_AGE_MS + 1)!!.latitude, 0.0)
        // Both entries are gone now, so poll gives null.
        assertNull(aging.poll(PositionBuffer.MAX_AGE_MS + 1))
    }

    @Test
    fun fixesFailedWhileTheBackendIsDownAreSentLaterInOrder() {
        TestBackend.start()
        // The relay starts up; the SSE watcher below connects to TestBackend.url directly, so
        // taking the link down never cuts what the test observes.
        val link = Link(URI(TestBackend.url))
        // Points backend.url at the relay port, so traffic built from this property passes through
        // Link.
        System.setProperty("backend.url", "http://127.0.0.1:${link.port}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Grants fine location so the service may receive the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val container = TestBackend.container()
        val seen = CopyOnWriteArrayList<Double>()
        val ready = AtomicBoolean()
        val watch = CoroutineScope(Dispatchers.IO)
        // The service is only built here; create and startCommand run after the watcher has seen
        // its snapshot.
        val service = Robolectric.buildService(TrackingService::class.java, Intent(app, TrackingService::class.java).setAction(TrackingService.ACTION_START))
        try {
            runBlocking {
                // The first client logs in, and a second client with the same device name then
                // carries the returned access token.
                val organiser = TestBackend.otherClient("backlog-organiser").let { c ->
                    TestBackend.otherClient("backlog-organiser", (c.login(TestBackend.ORGANISER, TestBackend.PASSWORD) as ApiResult.Success).data.accessToken)
                }
                val parade = (organiser.createParade("Funkloch") as ApiResult.Success).data
                // Joining through the app's own container gives the device the service posts for,
                // and the watcher filters by its deviceId.
                val joined = (container.paradeRepository.joinParade(parade.inviteCode, "Läufer") as ApiResult.Success).data
                watch.launch {
                    SseClient(organiser, baseUrl = TestBackend.url).live(parade.paradeId).collect { update ->
                        if (update is LiveUpdate.PositionsSnapshot) ready.set(true)
                        if (update is LiveUpdate.Position && update.position.deviceId == joined.deviceId) seen += update.position.latitude
                    }
                }
            }
            waitFor { ready.get() }
            service.create().startCommand(0, 1)
            // All relay connections are cut before the first fix, so not even a kept-alive
            // connection can deliver it.
            link.down()
            fix(50.001, 10)
            // Each refused count is one failed post; waiting for it makes sure every fix failed
            // before the next one is fed.
            waitFor { link.refused.get() >= 1 }
            fix(50.002, 20)
            waitFor { link.refused.get() >= 2 }
            // With the link up again the third fix's post goes through, and the backlog must have
            // been sent before it for the order check to pass.
            link.up = true
            fix(50.003, 30)
            waitFor { 50.003 in seen }
            // An exact list: no fix lost and none duplicated by a retry.
            assertEquals(listOf(50.001, 50.002, 50.003), seen)
        } finally {
            // Stops the service, the SSE watcher and the relay, then calls TestBackend.start()
            // again, even when the test failed.
            service.destroy()
            watch.cancel()
            link.close()
            TestBackend.start()
        }
    }

    private fun fix(latitude: Double, seconds: Long) {
        val locationManager = ApplicationProvider.getApplicationContext<Application>().getSystemService(LocationManager::class.java)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 7.0
            time = System.currentTimeMillis()
            // The three fixes get elapsed-realtime values 10, 20 and 30 seconds, so they move
            // forward in time.
            elapsedRealtimeNanos = seconds * 1_000_000_000
        })
        // Idling the main looper delivers the simulated location to listeners running on it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Fails the test after 10 s instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * A loopback relay to the stand-in backend. While [up] is false it answers each request with 503 and
     * closes, so every post attempt costs exactly one [refused] connection.
     */
    private class Link(target: URI) : AutoCloseable {
        /**
         * Port 0 picks a free loopback port, with room for 50 waiting connections.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val port get() = server.localPort
        /**
         * Volatile because the accept thread reads it while the test thread writes it.
         */
        @Volatile var up = true
        val refused = AtomicInteger()
        /**
         * Relayed sockets are remembered so down can close them.
         */
        private val open = CopyOnWriteArrayList<Socket>()

        init {
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once the server socket is closed; the null then ends the loop
                    // and the thread.
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    // While down, each new connection is answered with 503 and closed, never
                    // relayed.
                    if (!up) { refuse(client); continue }
                    val backend = Socket(target.host, target.port)
                    open += listOf(client, backend)
                    // One pipe thread for each direction.
                    pipe(client, backend)
                    pipe(backend, client)
                }
            }
        }

        private fun refuse(client: Socket) = client.use {
            val input = it.getInputStream().bufferedReader(Charsets.ISO_8859_1)
            // Reads header lines up to the blank line that ends them.
            val headers = generateSequence { input.readLine() }.takeWhile(String::isNotEmpty).toList()
            val length = headers.firstOrNull { h -> h.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toLong()
            // The reader counts chars, and ISO-8859-1 gives one char per byte, so skipping
            // Content-Length chars consumes the whole body before the 503 goes out.
            input.skip(length ?: 0)
            refused.incrementAndGet()
            it.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            // copyTo ends on EOF or on a socket error; either way both sockets close, which also
            // ends the pipe running the other way.
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            from.close(); to.close()
        }

        /** Refuses new connections and cuts the open ones, so no kept-alive connection gets through. */
        fun down() {
            up = false
            open.forEach { it.close() }
        }

        override fun close() {
            // Closing the server socket makes accept fail, so the accept thread leaves its loop.
            down()
            server.close()
        }
    }
}
