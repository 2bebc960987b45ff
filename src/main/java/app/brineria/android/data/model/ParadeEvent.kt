/*
 * Holds one parade event record read from JSON, with kotlinx.serialization mapping the snake_case
 * keys onto these properties.
 */
package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs id, parade_id, veranstalter and start_time; any other missing key falls back to
 * null, or to false for has_permit.
 */
@Serializable
data class ParadeEvent(
    val id: String,

    @SerialName("parade_id")
    val paradeId: String,

    val veranstalter: String,

    @SerialName("start_time")
    val startTime: String,

    @SerialName("end_time")
    val endTime: String? = null,

    @SerialName("has_permit")
    val hasPermit: Boolean = false,

    @SerialName("permit_path")
    val permitPath: String? = null,

    @SerialName("created_at")
    val createdAt: String? = null
)
