package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A marshal's (Ordner) position: a named spot that belongs to one device of a parade. */
@Serializable
data class OrdnerPosition(
    val id: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("parade_id") val paradeId: String,
    @SerialName("position_name") val positionName: String? = null,
    val latitude: Double,
    val longitude: Double,
)
