/*
 * Runs a foreground location service that turns fused-location fixes into position uploads and
 * keeps failed ones for a later retry. An ACTION_START intent first promotes the service to the
 * foreground with a location-type notification, then registers a high-accuracy location request;
 * any other intent stops it. Each fix is handled on an IO coroutine under a mutex, so the
 * SendPolicy check, the draining of buffered entries and the new post never interleave. A
 * companion StateFlow is true from onCreate until onDestroy.
 */
package app.brineria.android.data.tracking

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.brineria.android.AppContainer
import app.brineria.android.FestTrackApp
import app.brineria.android.MainActivity
import app.brineria.android.R
import app.brineria.android.data.api.ApiResult

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TrackingService : Service() {
    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the others, and IO suits the
     * blocking network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Fixes arrive on the main looper but run concurrently on IO threads, so this lock keeps
     * lastAccepted and the buffer consistent across them.
     */
    private val sendMutex = Mutex()
    private val buffer = PositionBuffer()
    private lateinit var fusedClient: FusedLocationProviderClient
    private var lastAccepted: SendPolicy.SentFix? = null
    /**
     * Stops a redelivered ACTION_START from registering the callback twice, and tells onDestroy
     * whether there is anything to remove.
     */
    private var locationUpdatesActive = false

    private val container: AppContainer
        get() = (application as FestTrackApp).container

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location in a batch is used; earlier ones in the same result are
            // dropped, and a null lastLocation is ignored.
            result.lastLocation?.let { location ->
                scope.launch {
                    // The timestamp is the wall-clock time when the callback fires, not the fix's
                    // own time.
                    handleFix(location.latitude, location.longitude, System.currentTimeMillis())
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        fusedClient =
            LocationServices.getFusedLocationProviderClient(this)
        _isRunning.value = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                try {
                    // Foreground promotion must come before location updates start; if the system
                    // refuses it, the service ends without requesting locations.
                    startAsForeground()
                } catch (_: SecurityException) {
                    // Entering the foreground was refused; stop instead of crashing.
                    stopSelf()
                    return START_NOT_STICKY
                }
                startLocationUpdates()
                // If the process is killed, the system restarts the service and redelivers this
                // START intent, which runs the same path again.
                return START_REDELIVER_INTENT
            }
            else -> {
                // A null intent, ACTION_STOP (the notification's stop action) or any unknown
                // action lands here.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (locationUpdatesActive) {
            fusedClient.removeLocationUpdates(locationCallback)
            locationUpdatesActive = false
        }
        // Cancelling aborts any post in flight, and a fix cut off that way is not buffered.
        scope.cancel()
        _isRunning.value = false
        super.onDestroy()
    }

    private suspend fun handleFix(latitude: Double, longitude: Double, nowMs: Long) {
        sendMutex.withLock {
            // Returning inside withLock still releases the lock. A rejected fix leaves
            // lastAccepted unchanged.
            if (!SendPolicy.shouldSend(lastAccepted, latitude, longitude, nowMs)) return
            // This is recorded before sending, so a fix whose post later fails still counts toward
            // the policy's spacing.
            lastAccepted = SendPolicy.SentFix(latitude, longitude, nowMs)
            val deviceId = container.sessionStore.deviceId()
            // Older buffered fixes go first. If any fails, the new fix is queued behind them
            // rather than posted, so uploads stay in time order.
            val drained = drainBuffer(deviceId)
            if (!drained) {
                buffer.add(PositionBuffer.Entry(latitude, longitude, nowMs), nowMs)
                return
            }
            when (container.apiClient.postPosition(deviceId, latitude, longitude)) {
                is ApiResult.Success -> Unit
                is ApiResult.Error -> buffer.add(
                    PositionBuffer.Entry(latitude, longitude, nowMs),
                    nowMs,
                )
            }
        }
    }

    private suspend fun drainBuffer(deviceId: String): Boolean {
        while (true) {
            // A null from poll ends the drain with success, so an empty buffer lets the new fix be
            // posted straight away.
            val entry = buffer.poll(System.currentTimeMillis()) ?: return true
            when (container.apiClient.postPosition(deviceId, entry.latitude, entry.longitude)) {
                is ApiResult.Success -> continue
                is ApiResult.Error -> {
                    // The failed entry goes back to the front, and draining stops at the first
                    // failure, so each fix makes at most one failed request.
                    buffer.requeueFirst(entry)
                    return false
                }
            }
        }
    }

    private fun startLocationUpdates() {
        if (locationUpdatesActive) return
        // Either fine or coarse permission is enough; with neither, the service shuts down.
        if (!hasLocationPermission()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }
        // Asks for a fix about every 5,000 ms with a zero distance threshold, so even a stationary
        // device keeps reporting; SendPolicy decides what is sent.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            UPDATE_INTERVAL_MS,
        ).setMinUpdateDistanceMeters(0f).build()
        try {
            fusedClient.requestLocationUpdates(
                request,
                locationCallback,
                Looper.getMainLooper(),
            )
            // Set only once the request returns without throwing.
            locationUpdatesActive = true
        } catch (_: SecurityException) {
            // Permission was revoked between the check and this call.
            // Treat it the same as a missing permission.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun startAsForeground() {
        createNotificationChannel()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.tracking_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        // The !! throws if the system returns no NotificationManager.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // Request codes 0 and 1 keep the open-app and stop PendingIntents distinct, so
        // FLAG_UPDATE_CURRENT does not make one overwrite the other.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tapping stop sends ACTION_STOP back through onStartCommand's stop branch.
        val stopTracking = PendingIntent.getService(
            this,
            1,
            Intent(this, TrackingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(getString(R.string.tracking_notification_text))
            .setOngoing(true)
            .setContentIntent(openApp)
            .addAction(0, getString(R.string.tracking_notification_stop), stopTracking)
            .build()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "app.brineria.android.tracking.START"
        const val ACTION_STOP = "app.brineria.android.tracking.STOP"
        private const val CHANNEL_ID = "tracking"
        private const val NOTIFICATION_ID = 1
        private const val UPDATE_INTERVAL_MS = 5_000L

        // Service-level state so callers can observe whether tracking is running.
        private val _isRunning = MutableStateFlow(false)
        /**
         * Because it lives in the companion, this flow is shared across service instances and can
         * be read without a reference to the running service.
         */
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
    }
}
