/*
 * Serializable named lat/lng point tied to a paradeId, whose description may be omitted and then
 * defaults to null.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CentralPositionCreateRequest(
    val paradeId: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val description: String? = null,
)
