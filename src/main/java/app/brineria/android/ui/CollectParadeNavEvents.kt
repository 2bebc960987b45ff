/*
 * Suspends while the view model's navEvents flow is collected, handing every event to a
 * NavEventCollector bound to the controller.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController
import app.brineria.android.ui.parade.ParadeViewModel

internal suspend fun collectParadeNavEvents(
    paradeViewModel: ParadeViewModel,
    navController: NavHostController,
) {
    paradeViewModel.navEvents.collect(NavEventCollector(navController))
}
