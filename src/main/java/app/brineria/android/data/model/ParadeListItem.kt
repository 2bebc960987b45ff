/*
 * Describes one parade in a list payload, mapping snake_case JSON keys to properties.
 */
package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; other missing keys decode to null, or to an empty events list.
 */
@Serializable
data class ParadeListItem(
    val id: String,
    val name: String,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("invite_code")
    val inviteCode: String? = null,
    @SerialName("user_id")
    val userId: String? = null,
    @SerialName("route_points")
    val routePoints: List<LatLng>? = null,
    val events: List<ParadeListEvent> = emptyList(),
)
