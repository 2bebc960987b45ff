package app.brineria.android.data.tracking

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.Flow

/**
 * [TrackingController] backed by [TrackingService]: start and stop are the service's
 * ACTION_START/ACTION_STOP intents, and [isTracking] follows [TrackingService.isRunning].
 * The parade needs no extra: positions are posted for the own device, which belongs to it.
 */
class ServiceTrackingController(private val context: Context) : TrackingController {
    override val isTracking: Flow<Boolean> = TrackingService.isRunning

    override fun start(paradeId: String) {
        ContextCompat.startForegroundService(context, intent(TrackingService.ACTION_START))
    }

    override fun stop() {
        // A service that does not run is not started just to stop it again.
        if (TrackingService.isRunning.value) context.startService(intent(TrackingService.ACTION_STOP))
    }

    private fun intent(action: String): Intent =
        Intent(context, TrackingService::class.java).setAction(action)
}
