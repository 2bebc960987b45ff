package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One parade as GET /api/parades/{id} returns it. [isOwner] tells whether the signed-in account
 * owns it; [creatorDeviceId] names the device that created it.
 */
@Serializable
data class Parade(
    val id: String,
    val name: String,
    @SerialName("invite_code") val inviteCode: String? = null,
    @SerialName("creator_device_id") val creatorDeviceId: String? = null,
    @SerialName("is_owner") val isOwner: Boolean = false,
)
