package app.brineria.android.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in session from login and refresh; SessionStore keeps it encrypted.
 */
@Serializable
data class AuthSession(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: AuthUser? = null,
)

/** The account a session belongs to. */
@Serializable
data class AuthUser(
    val email: String,
)
