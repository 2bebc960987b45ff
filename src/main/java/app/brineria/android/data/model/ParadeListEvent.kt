package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One event of a parade in the parade list; the dashboard filters and sorts by it.
 */
@Serializable
data class ParadeListEvent(
    val veranstalter: String,
    @SerialName("start_time") val startTime: String,
    @SerialName("has_permit") val hasPermit: Boolean = false,
)
