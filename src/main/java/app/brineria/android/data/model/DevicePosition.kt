/*
 * Serializable device location: latitude and longitude required; name, role and lastUpdate may be
 * omitted.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DevicePosition(
    val deviceId: String,
    val name: String? = null,
    val role: String? = null,
    val latitude: Double,
    val longitude: Double,
    val lastUpdate: String? = null
)
