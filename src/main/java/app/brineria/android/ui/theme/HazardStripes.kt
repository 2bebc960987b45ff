package app.brineria.android.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * Paints a dark field with evenly spaced diagonal stripes in the Signal Orange accent behind the
 * content, clipped to the element's bounds.
 */
fun Modifier.hazardStripes(bandWidth: Dp = 14.dp): Modifier = this.drawBehind {
    // The lines overshoot the bounds by one period at both ends, so the clip keeps them inside the
    // element.
    clipRect {
        drawRect(darkInk)
        val bandPx = bandWidth.toPx()
        val period = 2f * bandPx
        // The stripes run at 45°, so a horizontal step of period·√2 spaces them exactly one period
        // apart measured perpendicular. With the 14 dp default, that is a step of about 39.6 dp
        // and 14 dp gaps.
        val horizontalStep = period * sqrt(2f)

        // Starting a full height plus one period left of the box lets the 45° stripes reach the
        // bottom-left corner.
        var d = -size.height - period
        while (d < size.width + period) {
            drawLine(
                color = signalOrange,
                start = Offset(d, size.height + period),
                end = Offset(d + size.height + 2 * period, -period),
                strokeWidth = bandPx,
            )
            d += horizontalStep
        }
    }
}

/**
 * Ready-made thin full-width bar showing the hazard-stripe motif.
 */
@Composable
fun HazardStripeBar(modifier: Modifier = Modifier, height: Dp = 8.dp, bandWidth: Dp = 14.dp) {
    // Width always fills the parent. Only the height and the stripe width can be set.
    Box(modifier = modifier.fillMaxWidth().height(height).hazardStripes(bandWidth = bandWidth))
}
