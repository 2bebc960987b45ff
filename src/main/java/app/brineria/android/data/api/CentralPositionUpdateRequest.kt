/*
 * Serializable body for a position update, carrying an id, a name, coordinates and an optional
 * description.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CentralPositionUpdateRequest(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val description: String? = null
)
