/*
 * Serializable wrapper for a list of device positions.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatestPositionsResponse(
    val positions: List<DevicePosition> = emptyList()
)
