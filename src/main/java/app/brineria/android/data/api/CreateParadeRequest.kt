/*
 * A serializable body with a single required name string, for kotlinx.serialization.
 */
package app.brineria.android.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateParadeRequest(
    val name: String,
)
