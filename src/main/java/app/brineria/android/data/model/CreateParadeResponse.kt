/*
 * Holds the identifiers returned after a parade is created.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is missing.
 */
@Serializable
data class CreateParadeResponse(val paradeId: String, val inviteCode: String, val deviceId: String)
