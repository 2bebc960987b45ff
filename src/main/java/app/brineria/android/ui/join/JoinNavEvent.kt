/*
 * Navigation signals sent once; Joined carries the joined parade's id.
 */
package app.brineria.android.ui.join

sealed interface JoinNavEvent {
    data class Joined(val paradeId: String) : JoinNavEvent
}
