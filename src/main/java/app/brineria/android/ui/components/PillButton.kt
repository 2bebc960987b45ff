/*
 * Two Material 3 pill buttons that share one rounded shape, padding, 44dp minimum height and
 * SemiBold labelLarge label, and differ only in fill, border and colors. Callers pass a label,
 * click handler, optional modifier and enabled flag. The minimum height is chained after the
 * caller's modifier rather than replacing it.
 */
package app.brineria.android.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.signalOrange
import app.brineria.android.ui.theme.white

/** Pill shape: fully rounded ends, no hard corners. */
private val PillShape = RoundedCornerShape(50)
/**
 * Shared by both buttons and passed as contentPadding, so it replaces Material's default button
 * padding.
 */
private val PillPadding = PaddingValues(horizontal = 24.dp, vertical = 10.dp)

/** Primary action pill: signal-orange container, white label. ≥ 44dp touch target. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Elevation is null, so the button has no shadow. When disabled, the orange fill drops to 40%
    // alpha while the label stays fully white.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = PillShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = signalOrange,
            contentColor = white,
            disabledContainerColor = signalOrange.copy(alpha = 0.4f),
            disabledContentColor = white,
        ),
        elevation = null,
        contentPadding = PillPadding,
    ) {
        // Both buttons build their label the same way, so a change here should be matched in the
        // secondary button.
        Text(text = text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}

/** Secondary pill: white container with a thin line-gray border. ≥ 44dp touch target. */
@Composable
fun SecondaryPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // When disabled, only the text fades to 40% alpha. The white fill and the fixed gray border
    // stay the same because neither depends on enabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = PillShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = white,
            contentColor = darkInk,
            disabledContainerColor = white,
            disabledContentColor = darkInk.copy(alpha = 0.4f),
        ),
        border = BorderStroke(1.dp, lineGray),
        contentPadding = PillPadding,
    ) {
        Text(text = text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
    }
}
