/*
 * Drives the live parade screen from MainActivity against TestBackend: scanning invites, watching
 * other devices on the list and map, sharing the own position through TrackingService, inviting,
 * deleting and leaving. Parades are prepared by a second ApiClient signed in as the organiser,
 * then joined or created through the app's repository so the dashboard offers them. Robolectric
 * shadows grant or deny permissions, feed GPS fixes and record started services and activities.
 * Helpers pick these up with awaitStarted and run or inspect them by hand.
 */
package app.brineria.android

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.brineria.android.data.api.ApiClient
import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.CreateParadeResponse
import app.brineria.android.data.model.LatLng
import app.brineria.android.data.tracking.TrackingService
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Jobs 8 and 10–14: scanning an invite, the live parade screen, tracking, inviting, deleting and leaving. */
@RunWith(RobolectricTestRunner::class)
class ParadeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var container: AppContainer
    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun backend() {
        TestBackend.start()
        container = TestBackend.container()
        // The session DataStore outlives one test's application, so each test starts signed out.
        runBlocking { container.authRepository.logout(); container.sessionStore.clearActiveParade() }
    }

    @Test
    fun scannedInviteOpensTheJoinScreen() {
        // With the permission granted, tapping the scan button opens the scanner without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            for ((payload, code) in listOf("QRCODE42" to "QRCODE42", "https://parade.example/join/LINK4242" to "LINK4242")) {
                // Sets the camera.image property to a fresh QR image of the payload before each
                // scan.
                System.setProperty("camera.image", qrImage(payload))
                compose.tap("QR-Code scannen")
                // Each check advances the main looper 100 ms so camera frames can arrive before
                // the join screen is looked for.
                compose.waitUntil(10_000) { idleCamera(); compose.has("Gerätename") }
                compose.waitForText(code)
                compose.tap("Abbrechen")
            }
            // A join link on a foreign host must not be accepted.
            System.setProperty("camera.image", qrImage("https://fremd.example/join/FREMD42"))
            compose.tap("QR-Code scannen")
            // Ten steps give the scanner one second of looper time; the hint must stay and no join
            // screen may open.
            repeat(10) { idleCamera() }
            assertTrue(compose.has("Richte die Kamera auf den QR-Code der Einladung."))
            assertFalse(compose.has("Gerätename"))
            compose.tap("Zurück")

            // A denied permission makes the tap request it at runtime.
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            compose.tap("QR-Code scannen")
            scenario.onActivity { activity ->
                val request = compose.awaitStarted { shadowOf(activity).lastRequestedPermission }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            compose.waitForText("Ohne Kamerazugriff kann kein QR-Code gescannt werden.")
        }
        System.clearProperty("camera.image")
    }

    @Test
    fun paradeIsWatchedLive() {
        val api = organiser()
        val parade = runBlocking {
            api.newParade("Live ${tag()}").also {
                // A three-point route, whose line the map must show below, and a two-point list.
                api.savePlannedRoute(it.paradeId, listOf(LatLng(50.0, 7.0), LatLng(50.001, 7.0), LatLng(50.002, 7.0)), listOf(LatLng(50.0, 7.0), LatLng(50.002, 7.0)))
                // A central position whose marker title the map must show.
                api.createCentralPosition(it.paradeId, "Posten Rathaus", 50.001, 7.001, null)
                // The organiser's device reports a position, so it reads as just seen while the
                // app's new device stays offline.
                api.postPosition(it.deviceId, 50.0, 7.0)
                container.paradeRepository.joinParade(it.inviteCode, "Zuschauer")
            }
        }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { scenario ->
            compose.tap("Weiter zur Parade")
            // Two devices: the organiser's and the app's.
            compose.waitForText("Teilnehmer (2)")
            compose.waitForText("Organisator · zuletzt gerade eben")
            compose.waitForText("Teilnehmer · offline")
            // Polls the map's overlays until the central position marker and a polyline with the
            // route's three points are there.
            compose.waitUntil(10_000) {
                val map = scenario.map()
                "Posten Rathaus" in map.overlays.filterIsInstance<Marker>().map { it.title } &&
                    map.overlays.filterIsInstance<Polyline>().any { it.actualPoints.size == 3 }
            }

            // A third phone with its own device id; joining it as start must raise the count and
            // show the role Anfang.
            val phone = TestBackend.otherClient("spitze-${tag()}")
            val spitze = runBlocking { phone.joinParade(parade.inviteCode, "Spitze", "start") as ApiResult.Success }.data
            compose.waitForText("Teilnehmer (3)")
            compose.waitForText("Anfang · offline")
            // Its first position flips it from offline to just seen.
            runBlocking { phone.postPosition(spitze.deviceId, 50.002, 7.0) }
            compose.waitForText("Anfang · zuletzt gerade eben")
            // A rename on the backend must reach both the list and the marker title.
            runBlocking { api.updateDevice(spitze.deviceId, name = "Zugspitze") }
            compose.waitForText("Zugspitze")
            compose.waitUntil(10_000) { "Zugspitze" in scenario.map().overlays.filterIsInstance<Marker>().map { it.title } }
        }
    }

    @Test
    fun ownPositionIsSharedWhileTrackingAndStopped() {
        // Granted up front so tapping Standort teilen starts tracking without permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val api = organiser()
        val parade = runBlocking { api.newParade("Tracking ${tag()}") }
        val me = runBlocking { container.paradeRepository.joinParade(parade.inviteCode, "Läuferin") as ApiResult.Success }.data
        // Every service started here is destroyed in finally, even when the test fails midway.
        val services = mutableListOf<ServiceController<TrackingService>>()
        try {
            ActivityScenario.launch<MainActivity>(launcherIntent()).use {
                compose.tap("Weiter zur Parade")
                compose.tap("Standort teilen")
                services += startedService()
                compose.waitForText("GPS aktiv")
                // A GPS fix at latitude 50.01; polling the backend until it holds 50.01 for the
                // app's device shows it was uploaded.
                fix(50.01, 10)
                compose.waitUntil(10_000) { latestLatitude(api, parade.paradeId, me.deviceId) == 50.01 }

                // Stop from the notification's action.
                shadowOf(services[0].get()).lastForegroundNotification.actions.single().actionIntent.send()
                stopWith(services[0])
                compose.waitForText("Standort teilen")

                // Start again and stop with the button.
                compose.tap("Standort teilen")
                services += startedService()
                // Stopping by button must record a stop intent just as the notification action
                // did.
                compose.tap("Standort nicht mehr teilen")
                stopWith(services[1])
                compose.waitForText("Standort teilen")
                // After stopping, the GPS status must be gone too.
                assertFalse(compose.has("GPS aktiv"))
            }
        } finally {
            services.forEach { it.destroy() }
        }
    }

    @Test
    fun invitationIsSharedAndShownAsQrCode() {
        val parade = runBlocking { organiser().newParade("Einladung ${tag()}") }
        runBlocking { container.paradeRepository.joinParade(parade.inviteCode, "Gast") }
        val link = "https://parade.example/join/${parade.inviteCode}"
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.tap("Weiter zur Parade")
            // The QR image is found by its content description, polled until the parade screen has
            // drawn it.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("QR-Code der Einladung").fetchSemanticsNodes().isNotEmpty() }
            // Both the share button and the menu's Einladen must hand the same join link, built
            // from the invite code, to a chooser.
            compose.tap("Einladung teilen")
            assertEquals(link, sharedLink())
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.tap("Einladen")
            assertEquals(link, sharedLink())
        }
    }

    @Test
    fun adminDeletesTheParade() {
        val name = "Löschen ${tag()}"
        val parade = runBlocking {
            // Created through the app's repository while signed in, so the app's own device is the
            // one deleting it.
            container.authRepository.login(TestBackend.ORGANISER, TestBackend.PASSWORD)
            (container.paradeRepository.createParade(name) as ApiResult.Success).data
        }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.waitForText(name)
            compose.tap("Weiter zur Parade")
            compose.waitForText(parade.inviteCode)
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.tap("Parade löschen")
            compose.tap("Löschen")
            // Deleting returns to the dashboard, shown by Parade anlegen, with no active parade
            // left.
            compose.waitUntil(10_000) { compose.has("Parade anlegen") && !compose.has("Aktive Parade") }
            compose.waitUntil(10_000) { !compose.has(name) } // "Meine Paraden" no longer lists it
            // The backend must answer 404; a successful answer fails the cast.
            assertEquals(404, (runBlocking { organiser().getParade(parade.paradeId) } as ApiResult.Error).code)
        }
    }

    @Test
    fun participantLeavesTheParade() {
        val api = organiser()
        val parade = runBlocking { api.newParade("Verlassen ${tag()}") }
        runBlocking { container.paradeRepository.joinParade(parade.inviteCode, "Gast", "participant") }
        ActivityScenario.launch<MainActivity>(launcherIntent()).use {
            compose.tap("Weiter zur Parade")
            compose.waitForText("Teilnehmer (2)")
            compose.onNodeWithContentDescription("Menü").performClick()
            compose.tap("Parade verlassen")
            compose.tap("Verlassen")
            // Leaving returns to the dashboard's join form with no active parade.
            compose.waitUntil(10_000) { compose.has("Parade beitreten") && !compose.has("Aktive Parade") }
            val devices = runBlocking { api.getDevices(parade.paradeId) }.getOrNull()!!
            // Only the organiser's device must remain in the parade.
            assertEquals(listOf(parade.deviceId), devices.map { it.id })
            // Leaving also clears the stored active parade.
            assertNull(runBlocking { container.sessionStore.activeParadeIdFlow.first() })
        }
    }

    private fun tag() = UUID.randomUUID().toString().take(6)

    /** A second phone signed in as the organiser, to prepare parades and read the backend. */
    private fun organiser(): ApiClient = runBlocking {
        val session = TestBackend.otherClient("organiser-phone").login(TestBackend.ORGANISER, TestBackend.PASSWORD)
        // Logs in with a token-less client, then returns one carrying the access token.
        TestBackend.otherClient("organiser-phone", session.getOrNull()!!.accessToken)
    }

    /**
     * A failed creation fails the cast and the test.
     */
    private suspend fun ApiClient.newParade(name: String): CreateParadeResponse = (createParade(name) as ApiResult.Success).data

    private fun latestLatitude(api: ApiClient, paradeId: String, deviceId: String): Double? = runBlocking {
        // Null while the request fails, no positions exist or the device has none, so callers keep
        // polling.
        api.getLatestPositions(paradeId).getOrNull()?.positions?.firstOrNull { it.deviceId == deviceId }?.latitude
    }

    /** Robolectric records startForegroundService without creating the service: run the recorded start. */
    private fun startedService(): ServiceController<TrackingService> {
        // Waits until Robolectric records the start request from the tap.
        val intent = compose.awaitStarted { shadowOf(app).nextStartedService }
        assertEquals(TrackingService.ACTION_START, intent.action)
        // Creates the service and delivers the intent with start id 1; stopWith later uses id 2.
        return Robolectric.buildService(TrackingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Hands the recorded stop intent to the running service, which then ends as the system would end it. */
    private fun stopWith(service: ServiceController<TrackingService>) {
        val intent = compose.awaitStarted { shadowOf(app).nextStartedService }
        assertEquals(TrackingService.ACTION_STOP, intent.action)
        // The service must react to ACTION_STOP by stopping itself; destroy then runs what the
        // system would run.
        service.withIntent(intent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    private fun fix(latitude: Double, seconds: Long) {
        // Feeds one fix through the shadow LocationManager, with the longitude fixed at 7.0.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 7.0
            time = System.currentTimeMillis()
            // Elapsed realtime is in nanoseconds: 10 seconds gives 10_000_000_000.
            elapsedRealtimeNanos = seconds * 1_000_000_000
        })
        // Lets the app handle the fix before the test goes on.
        compose.waitForIdle()
    }

    /** The join link in the text of the ACTION_SEND that the last chooser carries. */
    private fun sharedLink(): String? {
        val chooser = compose.awaitStarted { shadowOf(app).nextStartedActivity }
        // The share goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Cuts the first https URL out of the text; the match stops at whitespace, so surrounding
        // words are dropped.
        return send.getStringExtra(Intent.EXTRA_TEXT)?.let { Regex("https://\\S+").find(it)?.value }
    }

    private fun qrImage(text: String): String {
        // A 240 by 240 module matrix, one cell per pixel.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        // Set cells become black (0), clear ones white (0xFFFFFF).
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        // Written to a temp PNG deleted at JVM exit; the path goes into the camera.image property.
        return File.createTempFile("invite", ".png").also { it.deleteOnExit(); ImageIO.write(image, "png", it) }.path
    }

    /** Lets the stand-in camera's frame ticks and the analyzer's throttle clock move on. */
    private fun idleCamera() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun ActivityScenario<MainActivity>.map(): MapView {
        var map: MapView? = null
        fun find(view: View) {
            // Depth-first walk of the view tree; each MapView found replaces the previous one, so
            // the last one found wins.
            if (view is MapView) map = view else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        onActivity { find(it.window.decorView) }
        // !! fails the test when no MapView is on screen.
        return map!!
    }
}
