package app.brineria.android.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette. Every literal lives here so the theme references names, never inline color codes.
val SignalOrange = Color(0xFFFF4D00)           // Primary accent: CTAs, active state, route highlight
/**
 * Text color on SignalTint containers in the theme.
 */
val SignalDeep = Color(0xFFD63E00)             // Deep red-orange: on-primary-container text, emphasis
val SignalTint = Color(0xFFFFF0E8)             // Soft peach: primary-container fills, badge/pill bg

val Paper = Color(0xFFEEF0EE)                  // Off-white: default background
val DarkInk = Color(0xFF16181D)                // Near-black: body text, dark surfaces
val SoftInk = Color(0xFF2A2D35)                // Slate: secondary surfaces, secondary text
val LineGray = Color(0xFFDFE1DD)               // Light gray: hairlines, dividers, tracks

/**
 * The on-color for primary, secondary, tertiary and error in the theme, and the surface fill.
 */
val White = Color(0xFFFFFFFF)

// Map marker colors.
val MarkerStart = Color(0xFF22C55E)      // Green
/**
 * Also used as the theme's error color, so changing it recolors error states too.
 */
val MarkerEnd = Color(0xFFEF4444)        // Red
val MarkerParticipant = Color(0xFF3B82F6) // Blue
val MarkerWaypoint = Color(0xFFEAB308)   // Yellow

val CreatorPurple = Color(0xFF9333EA)    // Purple: parade-creator device role

// Route-geometry line colors.
val LiveRouteBlue = Color(0xFF2563EB)          // Live route line
/**
 * Same value as MarkerEnd; the two are kept as separate names.
 */
val PlannedRouteRed = Color(0xFFEF4444)        // Planned route line
val OrdnerPositionOrange = Color(0xFFF97316)   // A parade marshal's (Ordner) position
val RouteWaypointGreen = Color(0xFF10B981)     // A waypoint in a route
