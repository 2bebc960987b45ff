package app.brineria.android.data.model

import kotlinx.serialization.Serializable

/** A central position with coordinates; name and description are optional. */
@Serializable
data class CentralPosition(
    val id: String,
    val name: String? = null,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
)
