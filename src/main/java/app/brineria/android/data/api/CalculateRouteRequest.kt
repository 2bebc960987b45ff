/*
 * Holds the ordered waypoints for a route calculation, serializable through kotlinx.serialization.
 */
package app.brineria.android.data.api

import app.brineria.android.data.model.LatLng
import kotlinx.serialization.Serializable

@Serializable
data class CalculateRouteRequest(
    val waypoints: List<LatLng>,
)
