/*
 * Wires the brand palette and the Archivo font into Material 3, so composables read them through
 * MaterialTheme instead of naming colors directly. The color scheme and typography are built once
 * as top-level values, and FestTrackTheme hands both to MaterialTheme around its content.
 */
package app.brineria.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import app.brineria.android.R

// Material 3 slots mapped onto the brand palette, light scheme only. Slots not listed here keep
// their defaults.
private val FestTrackColorScheme = lightColorScheme(
    primary = signalOrange,
    onPrimary = white,
    primaryContainer = signalTint,
    onPrimaryContainer = signalDeep,
    inversePrimary = signalTint,

    secondary = softInk,
    onSecondary = white,
    secondaryContainer = paper,
    onSecondaryContainer = darkInk,

    tertiary = darkInk,
    onTertiary = white,

    background = paper,
    onBackground = darkInk,
    surface = white,
    onSurface = darkInk,

    surfaceVariant = paper,
    onSurfaceVariant = softInk,

    inverseSurface = darkInk,
    inverseOnSurface = white,

    error = markerEnd,
    onError = white,

    outline = lineGray,
    outlineVariant = lineGray,
)

/**
 * A single Font entry from the variable font resource makes up the whole family.
 */
private val Archivo = FontFamily(Font(R.font.archivo_variable))

/**
 * copy keeps each style's size, weight and spacing and replaces only the font family.
 */
private fun TextStyle.archivo() = copy(fontFamily = Archivo)

/** Material 3's default type scale with every style set in Archivo (res/font/archivo_variable). */
val FestTrackTypography = Typography().run {
    // Inside run, each right-hand name is the default Typography's style, so all fifteen slots
    // keep Material's metrics and change only the font.
    Typography(
        displayLarge = displayLarge.archivo(), displayMedium = displayMedium.archivo(), displaySmall = displaySmall.archivo(),
        headlineLarge = headlineLarge.archivo(), headlineMedium = headlineMedium.archivo(), headlineSmall = headlineSmall.archivo(),
        titleLarge = titleLarge.archivo(), titleMedium = titleMedium.archivo(), titleSmall = titleSmall.archivo(),
        bodyLarge = bodyLarge.archivo(), bodyMedium = bodyMedium.archivo(), bodySmall = bodySmall.archivo(),
        labelLarge = labelLarge.archivo(), labelMedium = labelMedium.archivo(), labelSmall = labelSmall.archivo(),
    )
}

/**
 * There is no dark branch, so the light scheme applies even when the system is in dark mode.
 */
@Composable
fun FestTrackTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = FestTrackColorScheme,
        typography = FestTrackTypography,
        content = content,
    )
}
