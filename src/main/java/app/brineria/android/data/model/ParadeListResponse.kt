/*
 * Wraps a parades array; a missing key yields an empty list.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ParadeListResponse(
    val parades: List<ParadeListItem> = emptyList(),
)
