/*
 * Serializable success flag that decodes as true when the key is absent.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SuccessResponse(
    val success: Boolean = true
)
