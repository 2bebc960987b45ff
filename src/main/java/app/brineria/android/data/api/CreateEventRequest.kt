/*
 * Serializable event-creation body whose time fields use snake_case serialized names, with the end
 * time defaulting to null.
 */
package app.brineria.android.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateEventRequest(
    val veranstalter: String,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String? = null
)
