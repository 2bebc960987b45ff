/*
 * Draws a dashboard tile preview of a route over a generated backdrop. RoutePreview derives a seed
 * from the route's first coordinates and paints a seeded landscape of tinted ovals. When at least
 * two points exist, it projects the route into the canvas and strokes it on top; otherwise a
 * centred label sits over the backdrop. Because the seed depends only on coordinates, the same
 * route yields the same landscape on every recomposition.
 */
package app.brineria.android.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brineria.android.R
import app.brineria.android.data.model.LatLng
import app.brineria.android.ui.theme.markerEnd
import app.brineria.android.ui.theme.markerStart
import app.brineria.android.ui.theme.signalOrange
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.white
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Abstract map preview for dashboard tiles: a deterministic green landscape with rotated
 * ellipses suggesting parks, plus the route drawn as halo+core polyline with start/end dots.
 * When [points] is null or has fewer than 2 entries, only the landscape is shown plus a small
 * "no route" badge. Brand colors from the theme tokens.
 */
@Composable
fun RoutePreview(points: List<LatLng>?, modifier: Modifier = Modifier) {
    val seed = seedFromPoints(points)
    val hasRoute = points != null && points.size >= 2
    Box(modifier = modifier.clipToBounds()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawLandscape(seed)
            if (hasRoute) {
                // The non-null assertion relies on hasRoute, which is true only when points is
                // non-null with two or more entries.
                drawRoute(points!!)
            }
        }
        if (!hasRoute) {
            Text(
                text = stringResource(R.string.tile_no_route),
                style = MaterialTheme.typography.labelSmall,
                color = softInk,
                modifier =
                    Modifier.align(Alignment.Center)
                        .clip(RoundedCornerShape(50))
                        .background(white.copy(alpha = 0.85f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}

/** Deterministic hash over up to 5 coordinates × 1e5. */
private fun seedFromPoints(points: List<LatLng>?): Int {
    // Null or empty input uses a fixed seed, so every route-less tile shares one landscape.
    if (points.isNullOrEmpty()) return 42
    var h = 7
    for (point in points.take(5)) {
        // Coordinates are scaled to five decimals and rounded, so jitter below that precision
        // leaves the seed unchanged; Int arithmetic wraps on overflow.
        h = h * 31 + (point.lat * 100000.0).roundToLong().toInt() + (point.lng * 100000.0).roundToLong().toInt()
    }
    return h
}

private fun DrawScope.drawLandscape(seed: Int) {
    drawRect(MapBackground)
    // Every shape draws from this one generator, so the order of rng calls below fixes the
    // picture; reordering them changes every tile.
    val rng = Random(seed)
    // Soft green patches suggesting parks, in mostly flat tones to keep the map calm.
    val patches = 3 + rng.nextInt(2)
    // nextInt(2) yields 0 or 1, so three or four patches are drawn.
    for (i in 0 until patches) {
        val cx = rng.nextFloat() * size.width
        val cy = rng.nextFloat() * size.height
        // Radii are defined for a 220 by 120 reference tile and scaled to the real size; on a 440
        // px wide canvas rx ranges from 60 to 150 px.
        val rx = (30f + rng.nextFloat() * 45f) * size.width / 220f
        val ry = (20f + rng.nextFloat() * 30f) * size.height / 120f
        val turn = rng.nextFloat() * 80f - 40f
        rotate(turn, pivot = Offset(cx, cy)) {
            drawOval(
                color = Greens[rng.nextInt(Greens.size)],
                topLeft = Offset(cx - rx, cy - ry),
                size = Size(rx * 2, ry * 2),
            )
        }
    }
    // Faint water hint.
    if (rng.nextFloat() > 0.55f) {
        // Drawn only when the draw exceeds 0.55, for roughly 45% of seeds.
        val cx = rng.nextFloat() * size.width
        val cy = rng.nextFloat() * size.height
        val rx = (18f + rng.nextFloat() * 22f) * size.width / 220f
        val ry = (12f + rng.nextFloat() * 14f) * size.height / 120f
        rotate(rng.nextFloat() * 60f, pivot = Offset(cx, cy)) {
            drawOval(
                color = Water,
                topLeft = Offset(cx - rx, cy - ry),
                size = Size(rx * 2, ry * 2),
            )
        }
    }
}

private fun DrawScope.drawRoute(routePoints: List<LatLng>) {
    // Cap render cost for very long routes — sample every Nth vertex.
    val step = max(1, routePoints.size / 60)
    // step is size/60 floored at 1: a 150-point route gives step 2, keeping indices 0, 2, …, 148
    // and then appending 149; routes under 120 points keep every vertex.
    val trimmed =
        buildList {
            // The tail check compares references, so it skips the append only when the sampled
            // list already ends with that exact element.
            for (i in routePoints.indices) if (i % step == 0) add(routePoints[i])
            // Always keep the tail so the line ends at the exact stop.
            if (routePoints.last() !== last()) add(routePoints.last())
        }
    val meanLat = trimmed.map { it.lat }.average()
    // Longitudes are multiplied by the cosine of the mean latitude so east-west spans match ground
    // distance; at 60° a longitude degree counts half.
    val cosMean = cos(Math.toRadians(meanLat))
    val xs = trimmed.map { it.lng * cosMean }
    val ys = trimmed.map { it.lat }
    val minX = xs.min()
    val maxX = xs.max()
    val minY = ys.min()
    val maxY = ys.max()
    // The floor keeps a route with no horizontal or vertical extent from dividing by zero.
    val spanX = (maxX - minX).coerceAtLeast(1e-9)
    val spanY = (maxY - minY).coerceAtLeast(1e-9)
    val pad = 16.dp.toPx()
    val scaleX = (size.width - pad * 2) / spanX
    val scaleY = (size.height - pad * 2) / spanY
    // One shared scale, the smaller of the two, keeps the aspect ratio and fits inside the 16 dp
    // padding; dx and dy centre the remaining space.
    val scale = min(scaleX, scaleY).toFloat()
    val dx = (size.width - spanX.toFloat() * scale) / 2f
    val dy = (size.height - spanY.toFloat() * scale) / 2f
    fun project(i: Int): Offset {
        val px = dx + ((xs[i] - minX) * scale).toFloat()
        // Canvas y grows downward, so latitude is flipped to put north at the top.
        val py = size.height - (dy + ((ys[i] - minY) * scale).toFloat())
        return Offset(px, py)
    }
    val path = Path()
    val first = project(0)
    path.moveTo(first.x, first.y)
    for (i in 1 until trimmed.size) {
        val p = project(i)
        path.lineTo(p.x, p.y)
    }
    // Halo (thick white) + core (signal orange) — drawn after the landscape so the line sits on top.
    drawPath(
        path = path,
        color = white.copy(alpha = 0.9f),
        style = Stroke(width = 6.dp.toPx() / 2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    // The core is half the halo's width (1.5 dp versus 3 dp), leaving a 0.75 dp white rim on each
    // side.
    drawPath(
        path = path,
        color = signalOrange,
        style = Stroke(width = 3.dp.toPx() / 2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    // Start and end dots with white halo.
    val startOffset = project(0)
    val endOffset = project(trimmed.size - 1)
    // Each white circle (2.75 dp radius) is larger than the coloured marker drawn over it (2 dp),
    // leaving a white ring.
    drawCircle(white, radius = 5.5f.dp.toPx() / 2f, center = startOffset)
    drawCircle(markerStart, radius = 4.dp.toPx() / 2f, center = startOffset)
    drawCircle(white, radius = 5.5f.dp.toPx() / 2f, center = endOffset)
    drawCircle(markerEnd, radius = 4.dp.toPx() / 2f, center = endOffset)
}

private val MapBackground = Color(0xFFF0EDE4)
private val Greens = listOf(Color(0xFFD6E8C8), Color(0xFFCBE2BA), Color(0xFFE0EED3))
private val Water = Color(0xFFC9E0EA)
