/*
 * Provides admin helpers: the role ranking used for sorting devices, the notice text for fallback
 * routes, and a waypoint reorder function.
 */
package app.brineria.android.ui.admin

import app.brineria.android.data.model.LatLng

/**
 * A lower number sorts first. Roles missing here rank 99 in sortedDevices.
 */
internal val RolePriority = mapOf(
    "start" to 1, "middle" to 2, "end" to 3, "participant" to 4, "creator" to 5,
)

/** Shown when street routing fails and a straight fallback is built. */
const val OSRM_FALLBACK_NOTICE =
    "Die Straßenführung konnte nicht berechnet werden — die Route verbindet die Wegpunkte direkt."

/**
 * Moves the waypoint at [from] to [to], returning a fresh list.
 * Out-of-range or identity moves leave the list untouched.
 */
fun movedWaypoints(waypoints: List<LatLng>, from: Int, to: Int): List<LatLng> {
    if (from == to || from !in waypoints.indices || to !in waypoints.indices) return waypoints
    // Removing first and then inserting puts the item at index to in the result. For example,
    // moving 0 to 2 in [A,B,C] gives [B,C,A].
    return waypoints.toMutableList().also { it.add(to, it.removeAt(from)) }
}
