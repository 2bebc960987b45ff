/*
 * Sealed hierarchy with one singleton case, Exited, so exhaustive `when` checks need one branch.
 */
package app.brineria.android.ui.parade

sealed interface ParadeNavEvent {
    data object Exited : ParadeNavEvent
}
