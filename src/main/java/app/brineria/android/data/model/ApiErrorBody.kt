package app.brineria.android.data.model

import kotlinx.serialization.Serializable

/** The backend's error body, `{"error": "…"}`. */
@Serializable
data class ApiErrorBody(
    val error: String? = null,
)
