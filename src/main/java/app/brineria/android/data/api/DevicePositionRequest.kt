/*
 * A serializable body pairing a device id string with latitude and longitude doubles.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DevicePositionRequest(
    val deviceId: String,
    val latitude: Double,
    val longitude: Double,
)
