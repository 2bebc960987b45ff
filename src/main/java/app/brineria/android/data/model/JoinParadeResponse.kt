/*
 * Serializable parade id and name plus a device id; every field is required.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class JoinParadeResponse(
    val paradeId: String,
    val paradeName: String,
    val deviceId: String
)
