package app.brineria.android.data.tracking

import android.location.Location

/**
 * Decides which location fixes are posted: the first one always, then a fix that moved at least
 * [MIN_DISTANCE_METERS] from the last accepted one, or any fix once [MAX_SILENCE_MS] have passed
 * since it, so a standing device still shows up as seen.
 */
object SendPolicy {
    const val MIN_DISTANCE_METERS = 10f
    const val MAX_SILENCE_MS = 30_000L

    /** The last accepted fix: position and the time it was accepted. */
    data class SentFix(val latitude: Double, val longitude: Double, val timeMs: Long)

    fun shouldSend(last: SentFix?, latitude: Double, longitude: Double, nowMs: Long): Boolean {
        if (last == null || nowMs - last.timeMs >= MAX_SILENCE_MS) return true
        val distance = FloatArray(1)
        Location.distanceBetween(last.latitude, last.longitude, latitude, longitude, distance)
        return distance[0] >= MIN_DISTANCE_METERS
    }
}
