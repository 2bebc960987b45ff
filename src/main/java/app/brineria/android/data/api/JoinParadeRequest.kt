/*
 * A serializable body with a required invite code; the device name and role default to null, so
 * callers may omit them.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class JoinParadeRequest(
    val inviteCode: String,
    val deviceName: String? = null,
    val role: String? = null,
)
