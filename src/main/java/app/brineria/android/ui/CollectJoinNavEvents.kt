/*
 * Routes each join navigation event to the nav controller, suspending until the flow ends or is
 * cancelled.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController
import app.brineria.android.ui.join.JoinViewModel

suspend fun collectJoinNavEvents(
    viewModel: JoinViewModel,
    navController: NavHostController,
) {
    viewModel.navEvents.collect(NavEventCollector(navController))
}
