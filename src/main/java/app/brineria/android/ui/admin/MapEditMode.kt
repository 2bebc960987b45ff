package app.brineria.android.ui.admin

/** What a map tap means while editing. */
enum class MapEditMode { NONE, WAYPOINTS, POSTEN }
