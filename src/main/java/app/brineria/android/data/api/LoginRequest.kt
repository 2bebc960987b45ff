/*
 * Holds the email and password that kotlinx.serialization encodes for a login request.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
