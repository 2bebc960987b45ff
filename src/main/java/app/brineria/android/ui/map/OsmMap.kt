package app.brineria.android.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import app.brineria.android.data.model.LatLng
import app.brineria.android.ui.theme.creatorPurple
import app.brineria.android.ui.theme.markerEnd
import app.brineria.android.ui.theme.markerParticipant
import app.brineria.android.ui.theme.markerStart
import app.brineria.android.ui.theme.markerWaypoint
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.MapView

/** A device (or Posten) dot on the map, with its [title] written under it. */
data class DeviceMarker(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val color: Color,
    val title: String? = null,
)

/** A route waypoint on the map, with its [label] (usually its number) inside the dot. */
data class WaypointMarker(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val color: Color,
    val label: String? = null,
)

/** Marker color of a device role; unknown roles get the participant blue. */
fun markerColorForRole(role: String?): Color = when (role) {
    "creator" -> creatorPurple
    "start" -> markerStart
    "middle" -> markerWaypoint
    "end" -> markerEnd
    else -> markerParticipant
}

/**
 * OpenStreetMap view with device and waypoint markers, the planned and the live route. The view is
 * framed once it has content and again whenever [recenterTick] changes; a non-null [onMapTap] gets
 * the tapped coordinate.
 */
@Composable
fun OsmMap(
    markers: List<DeviceMarker>,
    waypointMarkers: List<WaypointMarker>,
    plannedRoutePoints: List<LatLng>,
    liveRoutePoints: List<LatLng>,
    modifier: Modifier = Modifier,
    recenterTick: Int = 0,
    onMapTap: ((LatLng) -> Unit)? = null,
) {
    val holder = remember { OsmMapHolder() }
    DisposableEffect(holder) { onDispose { holder.detach() } }
    AndroidView(
        // The MapView paints beyond its own bounds; the clip keeps it inside its area.
        modifier = modifier.clipToBounds(),
        factory = { context ->
            // Tile servers ask for an identifying user agent.
            Configuration.getInstance().userAgentValue = context.packageName
            MapView(context).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                holder.attach(this)
            }
        },
        update = {
            holder.tapListener = onMapTap
            holder.render(markers, waypointMarkers, plannedRoutePoints, liveRoutePoints, recenterTick)
        },
    )
}
