/*
 * Serializable latitude/longitude pair stored as two Doubles, with no range check.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LatLng(val lat: Double, val lng: Double)
