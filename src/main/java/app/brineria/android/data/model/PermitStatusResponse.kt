package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Whether an event holds a permit after an upload or delete. */
@Serializable
data class PermitStatusResponse(
    @SerialName("has_permit") val hasPermit: Boolean = false,
)
