package app.brineria.android.data.model

import kotlinx.serialization.Serializable

/** The address at which an event's permit document can be viewed. */
@Serializable
data class PermitUrlResponse(
    val url: String,
)
