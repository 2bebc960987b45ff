/*
 * One-shot dashboard navigation requests that carry only the target parade's id.
 */
package app.brineria.android.ui.dashboard

/**
 * One-time navigation events the Dashboard emits to its parent.
 *
 * - [OpenParade]: open the parade with the given id.
 */
sealed interface DashboardNavEvent {
    data class OpenParade(val paradeId: String) : DashboardNavEvent
}
