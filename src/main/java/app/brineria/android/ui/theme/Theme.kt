package app.brineria.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Material 3 slots mapped onto the brand palette, light scheme only. Slots not listed here keep
// their defaults.
private val FestTrackColorScheme = lightColorScheme(
    primary = SignalOrange,
    onPrimary = White,
    primaryContainer = SignalTint,
    onPrimaryContainer = SignalDeep,
    inversePrimary = SignalTint,

    secondary = SoftInk,
    onSecondary = White,
    secondaryContainer = Paper,
    onSecondaryContainer = DarkInk,

    tertiary = DarkInk,
    onTertiary = White,

    background = Paper,
    onBackground = DarkInk,
    surface = White,
    onSurface = DarkInk,

    surfaceVariant = Paper,
    onSurfaceVariant = SoftInk,

    inverseSurface = DarkInk,
    inverseOnSurface = White,

    error = MarkerEnd,
    onError = White,

    outline = LineGray,
    outlineVariant = LineGray,
)

/**
 * Always uses the light scheme with FestTrackTypography. No dark variant is chosen here.
 */
@Composable
fun FestTrackTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = FestTrackColorScheme,
        typography = FestTrackTypography,
        content = content,
    )
}
