/*
 * Serializable request body that pairs a parade id with its route points and waypoints.
 */
package app.brineria.android.data.api

import app.brineria.android.data.model.LatLng
import kotlinx.serialization.Serializable

@Serializable
data class SavePlannedRouteRequest(
    val paradeId: String,
    val routePoints: List<LatLng>,
    val waypoints: List<LatLng>,
)
