/*
 * Turns join navigation events into navigation: a Joined event opens the parade route built from
 * its paradeId.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController
import app.brineria.android.ui.join.JoinNavEvent
import kotlinx.coroutines.flow.FlowCollector

internal class NavEventCollector(
    private val navController: NavHostController,
) : FlowCollector<JoinNavEvent> {
    override suspend fun emit(value: JoinNavEvent) {
        when (value) {
            is JoinNavEvent.Joined -> {
                navController.navigate(Routes.parade(value.paradeId)) {
                    // Not inclusive, so dashboard stays on the back stack beneath the parade
                    // screen.
                    popUpTo("dashboard")
                }
            }
        }
    }
}
