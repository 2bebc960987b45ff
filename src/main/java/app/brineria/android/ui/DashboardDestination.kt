/*
 * Connects the dashboard screen to its view model and to navigation. The view model's state is
 * collected for rendering, and its one-off events become navigation. Screen callbacks either call
 * view model methods or navigate to the join, QR scan, parade and login routes.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

import app.brineria.android.AppContainer
import app.brineria.android.ui.dashboard.DashboardNavEvent
import app.brineria.android.ui.dashboard.DashboardScreen
import app.brineria.android.ui.dashboard.DashboardViewModel

@Composable
internal fun DashboardDestination(container: AppContainer, navController: NavHostController) {
    // The factory lambda runs only when this owner has no DashboardViewModel yet, so the view
    // model and its repositories are kept across recomposition.
    val viewModel: DashboardViewModel = viewModel {
        DashboardViewModel(container.paradeRepository, container.authRepository)
    }
    val state = viewModel.state.collectAsState()
    // Shown again (back from a parade or the events screen): a signed-in user's list is loaded anew.
    LaunchedEffect(Unit) { if (state.value.isLoggedIn) viewModel.loadParades() }
    // Keyed on the view model, so one collector runs per view model instance and stops
    // when the dashboard leaves composition.
    LaunchedEffect(viewModel) {
        viewModel.navEvents.collect { event ->
            when (event) {
                is DashboardNavEvent.OpenParade -> navController.navigate(Routes.parade(event.paradeId))
            }
        }
    }
    DashboardScreen(
        state = state.value,
        onCreateParade = viewModel::createParade,
        onJoinWithCode = { code -> navController.navigate(Routes.join(code)) },
        onScanQr = { navController.navigate(Routes.QR_SCAN) },
        onOpenParade = { id -> navController.navigate(Routes.parade(id)) },
        onLoginClick = { navController.navigate(Routes.LOGIN) },
        onLogoutClick = viewModel::logout,
        onSearchChange = viewModel::setSearchFilter,
        onStatusFilterChange = viewModel::setStatusFilter,
        onYearFilterChange = viewModel::setYearFilter,
        onVeranstalterFilterChange = viewModel::setVeranstalterFilter,
        onErrorDismissed = viewModel::dismissError,
    )
}
