/*
 * Immutable event form values; saving needs a non-blank veranstalter and a startIso, while endIso
 * may stay null.
 */
package app.brineria.android.ui.events

data class EventFormState(
    val veranstalter: String = "",
    val startIso: String? = null,
    val endIso: String? = null,
) {
    val canSave: Boolean get() = veranstalter.isNotBlank() && startIso != null
}
