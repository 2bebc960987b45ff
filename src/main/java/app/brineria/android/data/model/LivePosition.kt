/*
 * Serializable device position with coordinates and a timestamp kept as text.
 */
package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivePosition(
    @SerialName("device_id") val deviceId: String,
    val latitude: Double,
    val longitude: Double,
    val timestamp: String,
)
