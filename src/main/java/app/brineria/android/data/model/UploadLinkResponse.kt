/*
 * Serializable upload link whose path has no default, so decoding fails without it.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadLinkResponse(
    val path: String
)
