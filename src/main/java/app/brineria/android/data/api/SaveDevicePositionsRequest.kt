/*
 * Serializes a device id, parade id and position ids, using the property names as JSON keys.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaveDevicePositionsRequest(
    val deviceId: String,
    val positionIds: List<String>,
    val paradeId: String,
)
