/*
 * Turns join and parade navigation events into navigation: a Joined event opens the parade route
 * built from its paradeId, and each Exited event pops the current back stack entry. It collects
 * Any, so it serves both as FlowCollector<JoinNavEvent> and as FlowCollector<ParadeNavEvent>.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController
import app.brineria.android.ui.join.JoinNavEvent
import app.brineria.android.ui.parade.ParadeNavEvent
import kotlinx.coroutines.flow.FlowCollector

internal class NavEventCollector(
    private val navController: NavHostController,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        when (value) {
            is JoinNavEvent.Joined -> {
                navController.navigate(Routes.parade(value.paradeId)) {
                    // Not inclusive, so dashboard stays on the back stack beneath the parade
                    // screen.
                    popUpTo(Routes.DASHBOARD)
                }
            }
            ParadeNavEvent.Exited -> navController.popBackStack()
        }
    }
}
