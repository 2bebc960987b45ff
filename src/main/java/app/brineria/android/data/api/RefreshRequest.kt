/*
 * Serializes a refresh token as JSON under the snake-case key refresh_token.
 */
package app.brineria.android.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
