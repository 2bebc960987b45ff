/*
 * Keeps an osmdroid MapView's overlays in step with lists of device and waypoint positions and two
 * route lines, reusing Marker and Polyline objects between calls to render. Each render updates
 * the lines and marker maps, then clears the overlay list and re-adds everything in a fixed stack
 * order, fits the camera if needed, and invalidates. attach must come before render, which does
 * nothing while no view is held. Marker bitmaps are cached by appearance in iconCache, shared by
 * both marker kinds and never evicted.
 */
package app.brineria.android.ui.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.graphics.toArgb
import app.brineria.android.data.model.LatLng
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.liveRouteBlue
import app.brineria.android.ui.theme.plannedRouteRed
import kotlin.math.max
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Owns the [MapView] and syncs its overlays. Markers are reused by id, polylines are reused across
 * renders, and the view is fitted once plus whenever the recenter tick changes.
 */
internal class OsmMapHolder {

    /**
     * Null until attach and after detach; detach does not clear the marker maps, lines or cache.
     */
    var mapView: MapView? = null
        private set
    /**
     * Read at every render to decide whether the tap overlay is stacked, and again at tap time
     * inside the receiver.
     */
    var tapListener: ((LatLng) -> Unit)? = null

    /**
     * Keyed by marker id; values are added to the overlay list in first-insertion order, so
     * later-inserted markers are drawn above earlier ones.
     */
    private val deviceMarkerViews = LinkedHashMap<String, Marker>()
    private val waypointMarkerViews = LinkedHashMap<String, Marker>()
    /**
     * A reused line keeps the width and colour it was created with; only its points change.
     */
    private var plannedLine: Polyline? = null
    private var liveLine: Polyline? = null
    private var eventsOverlay: MapEventsOverlay? = null

    /**
     * The camera is fitted on the first render that has content, then only when the recenter tick
     * differs from the last one seen. Since the tick starts at 0, an incoming tick of 0 is not a
     * request.
     */
    private var hasFitted = false
    private var lastRecenterTick = 0

    fun attach(view: MapView) {
        mapView = view
    }

    fun detach() {
        mapView?.onDetach()
        mapView = null
    }

    fun render(
        devices: List<DeviceMarker>,
        waypoints: List<WaypointMarker>,
        planned: List<LatLng>,
        live: List<LatLng>,
        recenterTick: Int,
    ) {
        val map = mapView ?: return

        // Lines are updated before markers and before maybeFit, because the fit reads positions
        // back from these objects.
        plannedLine = updatePolyline(map, plannedLine, planned, plannedRouteRed, 6f)
        liveLine = updatePolyline(map, liveLine, live, liveRouteBlue, 8f)

        syncMarkers(
            map = map,
            existing = waypointMarkerViews,
            markers = waypoints.map {
                // Waypoints get a 16dp dot with a 2dp border and their label drawn inside the dot;
                // devices get a 24dp dot, a 3dp border and their title drawn beneath.
                RenderMarker(it.id, it.latitude, it.longitude, it.color, dotDp = 16f, borderDp = 2f, numberLabel = it.label, label = null)
            },
        )
        syncMarkers(
            map = map,
            existing = deviceMarkerViews,
            markers = devices.map {
                RenderMarker(it.id, it.latitude, it.longitude, it.color, dotDp = 24f, borderDp = 3f, numberLabel = null, label = it.title)
            },
        )

        // Re-stack: tap receiver at the bottom, then lines/waypoints, then device markers on top.
        map.overlays.clear()
        if (tapListener != null) {
            map.overlays.add(ensureEventsOverlay())
        }
        plannedLine?.let { map.overlays.add(it) }
        map.overlays.addAll(waypointMarkerViews.values)
        liveLine?.let { map.overlays.add(it) }
        map.overlays.addAll(deviceMarkerViews.values)

        maybeFit(map, recenterTick)
        map.invalidate()
    }

    private fun ensureEventsOverlay(): MapEventsOverlay {
        // Built once and reused; the receiver reads tapListener at tap time, so changing the
        // listener needs no new overlay.
        return eventsOverlay ?: MapEventsOverlay(
            object : MapEventsReceiver {
                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                    // Returning false reports the tap as not handled.
                    val listener = tapListener ?: return false
                    val point = p ?: return false
                    listener(LatLng(point.latitude, point.longitude))
                    return true
                }

                override fun longPressHelper(p: GeoPoint?): Boolean = false
            },
        ).also { eventsOverlay = it }
    }

    /**
     * Reuses markers by id and drops ids missing from this render. If ids repeat, the later entry
     * overwrites the shared marker's position and icon.
     */
    private fun syncMarkers(map: MapView, existing: LinkedHashMap<String, Marker>, markers: List<RenderMarker>) {
        val nextIds = HashSet<String>()
        markers.forEach { data ->
            if (data.latitude.isNaN() || data.longitude.isNaN()) return@forEach
            nextIds.add(data.id)
            val marker = existing.getOrPut(data.id) {
                Marker(map).apply {
                    // No info window; the click listener consumes the tap so the tap overlay
                    // beneath doesn't also receive it.
                    infoWindow = null
                    setOnMarkerClickListener { _, _ -> true }
                }
            }
            marker.position = GeoPoint(data.latitude, data.longitude)
            marker.title = data.label
            val icon = markerIcon(map, data)
            marker.icon = icon.drawable
            marker.setAnchor(Marker.ANCHOR_CENTER, icon.anchorV)
        }
        // Stale keys are collected first so the map isn't modified while its keys are being
        // iterated.
        val stale = existing.keys.filter { it !in nextIds }
        stale.forEach { existing.remove(it) }
    }

    private class MarkerIcon(val drawable: BitmapDrawable, val anchorV: Float)

    private fun markerIcon(map: MapView, data: RenderMarker): MarkerIcon {
        /**
         * The key holds every field that changes pixels but not id or position, so markers that
         * look alike share one bitmap.
         */
        val key = "${data.color.toArgb()}-${data.dotDp}-${data.borderDp}-${data.numberLabel}-${data.label}"
        return iconCache.getOrPut(key) {
            val density = map.resources.displayMetrics.density
            // At density 2, a device marker (24dp, 3dp border) gives dot = 24px and r = 30px, with
            // pad = 4px. With no label, the bitmap is 68 by 68 and cy = 34, so anchorV = 0.5.
            val dot = data.dotDp * density / 2f
            val r = data.borderDp * density + dot // radius incl. border
            val pad = 2f * density

            val label = data.label?.takeIf { it.isNotBlank() }
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = darkInk.toArgb()
                textSize = 12f * density
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }
            val haloPaint = Paint(labelPaint).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f * density
                setColor(Color.WHITE)
            }
            // Stroke width is added so the halo outline fits inside the bitmap width.
            val labelWidth = label?.let { haloPaint.measureText(it) + haloPaint.strokeWidth } ?: 0f
            val labelHeight = label?.let { labelPaint.descent() - labelPaint.ascent() } ?: 0f

            val width = (max(2f * r, labelWidth) + 2f * pad).toInt().coerceAtLeast(1)
            // A label adds its text height plus a 3dp gap below the circle.
            val height = (2f * r + (label?.let { labelHeight + 3f * density } ?: 0f) + 2f * pad).toInt().coerceAtLeast(1)
            val cx = width / 2f
            val cy = r + pad

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            // The white disc of radius r is painted first, then the coloured dot over it, leaving
            // a white ring as wide as the border.
            canvas.drawCircle(cx, cy, r, paint)
            paint.color = data.color.toArgb()
            canvas.drawCircle(cx, cy, dot, paint)

            if (!data.numberLabel.isNullOrBlank()) {
                val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = dot * 1.2f
                    textAlign = Paint.Align.CENTER
                    isFakeBoldText = true
                }
                // Subtracting half of ascent plus descent centres the digits vertically on the
                // dot's centre.
                val numBaseline = cy - (numPaint.ascent() + numPaint.descent()) / 2f
                canvas.drawText(data.numberLabel!!, cx, numBaseline, numPaint)
            }
            if (label != null) {
                val baseline = cy + r + 3f * density - labelPaint.ascent()
                // The white stroked halo is drawn before the dark fill, so the text sits on a
                // white outline.
                canvas.drawText(label, cx, baseline, haloPaint)
                canvas.drawText(label, cx, baseline, labelPaint)
            }
            // anchorV is the circle centre's vertical fraction of the bitmap, so the dot, not the
            // middle of dot plus label, sits on the coordinate.
            MarkerIcon(BitmapDrawable(map.resources, bitmap), cy / height)
        }
    }

    private fun updatePolyline(map: MapView, current: Polyline?, points: List<LatLng>, color: androidx.compose.ui.graphics.Color, widthDp: Float): Polyline? {
        // NaN fails both range checks, so such points are dropped as well.
        val safe = points.filter { it.lat in -90.0..90.0 && it.lng in -180.0..180.0 }
        // With fewer than two valid points, the line is dropped and left out of the next overlay
        // stack.
        if (safe.size < 2) return null
        val density = map.resources.displayMetrics.density
        val line = current ?: Polyline().apply {
            outlinePaint.strokeWidth = widthDp * density
            outlinePaint.color = color.toArgb()
            // Alpha 204 of 255 draws the line partly transparent.
            outlinePaint.alpha = 204
            outlinePaint.strokeCap = Paint.Cap.ROUND
            infoWindow = null
        }
        line.setPoints(safe.map { GeoPoint(it.lat, it.lng) })
        return line
    }

    private fun maybeFit(map: MapView, recenterTick: Int) {
        val recenterRequested = recenterTick != lastRecenterTick
        if (hasFitted && !recenterRequested) return
        val points = ArrayList<GeoPoint>()
        points += deviceMarkerViews.values.map { it.position }
        points += waypointMarkerViews.values.map { it.position }
        plannedLine?.actualPoints?.let { points += it }
        liveLine?.actualPoints?.let { points += it }
        // With nothing to frame, the tick is still consumed so an earlier request isn't replayed
        // later. hasFitted stays false, so the first real content still triggers a fit.
        if (points.isEmpty()) {
            lastRecenterTick = recenterTick
            return
        }
        hasFitted = true
        lastRecenterTick = recenterTick
        // Fit once the map has a size: a single point is centred at zoom 17, several are framed
        // with padding.
        if (map.width == 0 || map.height == 0) {
            // Zooming to a bounding box on an unsized view has no dimensions to work with, so the
            // fit is deferred to the first layout.
            map.addOnFirstLayoutListener { _, _, _, _, _ -> fit(map, points) }
        } else {
            fit(map, points)
        }
    }

    private fun fit(map: MapView, points: List<GeoPoint>) {
        // If all points share one coordinate, the bounding box would have zero size, so that case
        // centres at a fixed zoom instead. The points list is never empty here because maybeFit
        // returns first.
        val distinct = points.distinctBy { "${it.latitude},${it.longitude}" }
        if (distinct.size == 1) {
            map.controller.setZoom(17.0)
            map.controller.setCenter(distinct.first())
        } else {
            val pad = (32f * map.resources.displayMetrics.density).toInt()
            map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, pad)
        }
    }

    private data class RenderMarker(
        val id: String,
        val latitude: Double,
        val longitude: Double,
        val color: androidx.compose.ui.graphics.Color,
        val dotDp: Float,
        val borderDp: Float,
        val numberLabel: String?,
        val label: String?,
    )

    /**
     * One entry per distinct appearance key; bitmaps stay alive for the holder's lifetime.
     */
    private val iconCache = HashMap<String, MarkerIcon>()
}
