package app.brineria.android.ui.events

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.brineria.android.ui.theme.markerEnd

/**
 * Content of the confirm text button: the label in the end-marker colour, semi-bold.
 */
internal fun confirmButtonLabel(
    confirmLabel: String,
): @Composable RowScope.() -> Unit = {
    Text(
        text = confirmLabel,
        color = markerEnd,
        fontWeight = FontWeight.SemiBold,
    )
}
