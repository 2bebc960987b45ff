/*
 * Models a device decoded from JSON; snake_case keys map to camelCase properties through
 * SerialName.
 */
package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other key that is absent decodes as null.
 */
@Serializable
data class Device(
    val id: String,
    @SerialName("parade_id") val paradeId: String? = null,
    val name: String? = null,
    val role: String? = null,
    @SerialName("joined_at") val joinedAt: String? = null
)
