package app.brineria.android.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette. Every literal lives here so the theme references names, never inline color codes.
val signalOrange = Color(0xFFFF4D00)           // Primary accent: CTAs, active state, route highlight
/**
 * Text color on signalTint containers in the theme.
 */
val signalDeep = Color(0xFFD63E00)             // Deep red-orange: on-primary-container text, emphasis
val signalTint = Color(0xFFFFF0E8)             // Soft peach: primary-container fills, badge/pill bg

val paper = Color(0xFFEEF0EE)                  // Off-white: default background
val darkInk = Color(0xFF16181D)                // Near-black: body text, dark surfaces
val softInk = Color(0xFF2A2D35)                // Slate: secondary surfaces, secondary text
val lineGray = Color(0xFFDFE1DD)               // Light gray: hairlines, dividers, tracks

/**
 * The on-color for primary, secondary, tertiary and error in the theme, and the surface fill.
 */
val white = Color(0xFFFFFFFF)

// Map marker colors.
val markerStart = Color(0xFF22C55E)      // Green
/**
 * Also used as the theme's error color, so changing it recolors error states too.
 */
val markerEnd = Color(0xFFEF4444)        // Red
val statusRed = markerEnd                // Destructive actions (delete, leave): the error color
val markerParticipant = Color(0xFF3B82F6) // Blue
val markerWaypoint = Color(0xFFEAB308)   // Yellow

val creatorPurple = Color(0xFF9333EA)    // Purple: parade-creator device role

// Route-geometry line colors.
val liveRouteBlue = Color(0xFF2563EB)          // Live route line
/**
 * Same value as markerEnd; the two are kept as separate names.
 */
val plannedRouteRed = Color(0xFFEF4444)        // Planned route line
val ordnerPositionOrange = Color(0xFFF97316)   // A parade marshal's (Ordner) position
val routeWaypointGreen = Color(0xFF10B981)     // A waypoint in a route
