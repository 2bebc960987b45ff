package app.brineria.android.data.api

import kotlinx.serialization.Serializable

/**
 * One ordner position for a device in a parade, with an optional name and its coordinates.
 */
@Serializable
data class OrdnerPositionRequest(
    val deviceId: String,
    val paradeId: String,
    val positionName: String? = null,
    val latitude: Double,
    val longitude: Double,
)
