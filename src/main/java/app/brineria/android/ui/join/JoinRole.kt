package app.brineria.android.ui.join

/**
 * The roles a guest can pick when joining a parade.
 *
 * The observer sends the participant role to the backend and is flagged as observer
 * separately when joining.
 */
enum class JoinRole(val apiValue: String) {
    ORDNER("participant"),
    ANFANG("start"),
    ENDE("end"),
    BEOBACHTER("participant"),
}
