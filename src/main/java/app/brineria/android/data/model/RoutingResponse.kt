/*
 * Serializable routing result; missing keys decode to an empty coordinate list and null status and
 * message.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RoutingResponse(
    val coordinates: List<LatLng> = emptyList(),
    val status: String? = null,
    val message: String? = null
)
