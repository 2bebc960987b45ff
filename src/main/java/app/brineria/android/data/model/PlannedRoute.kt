/*
 * Holds one parade route decoded by kotlinx.serialization from snake_case JSON keys; absent point
 * lists become empty and absent metadata becomes null.
 */
package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and paradeId lack defaults, so decoding fails when either key is missing.
 */
@Serializable
data class PlannedRoute(
    val id: String,
    @SerialName("parade_id") val paradeId: String,

    @SerialName("route_points")
    val routePoints: List<LatLng> = emptyList(),

    val waypoints: List<LatLng> = emptyList(),

    @SerialName("route_type") val routeType: String? = null,
    @SerialName("is_planned") val isPlanned: Boolean? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)
