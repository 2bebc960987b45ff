/*
 * Receives parade navigation events as a flow collector and turns each Exited event into popping
 * the current back stack entry.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController
import app.brineria.android.ui.parade.ParadeNavEvent
import kotlinx.coroutines.flow.FlowCollector

internal class NavEventCollector(
    private val navController: NavHostController,
) : FlowCollector<ParadeNavEvent> {
    override suspend fun emit(value: ParadeNavEvent) {
        when (value) {
            ParadeNavEvent.Exited -> navController.popBackStack()
        }
    }
}
