/*
 * Wraps a Device with a required type string that names the event.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEventPayload(
    val type: String,
    val device: Device
)
