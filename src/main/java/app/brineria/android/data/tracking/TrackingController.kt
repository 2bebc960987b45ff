package app.brineria.android.data.tracking

import kotlinx.coroutines.flow.Flow

/** Starts and stops the sharing of the own GPS position; [isTracking] tells whether it runs. */
interface TrackingController {
    val isTracking: Flow<Boolean>

    fun start(paradeId: String)

    fun stop()
}
