/*
 * Wraps an optional route; a missing route key decodes as null.
 */
package app.brineria.android.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlannedRouteResponse(
    val route: PlannedRoute? = null,
)
