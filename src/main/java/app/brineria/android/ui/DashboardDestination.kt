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
import app.brineria.android.ui.dashboard.DashboardEvent
import app.brineria.android.ui.dashboard.DashboardScreen
import app.brineria.android.ui.dashboard.DashboardViewModel

@Composable
internal fun DashboardDestination(container: AppContainer, navController: NavHostController) {
    // The factory lambda runs only when this owner has no DashboardViewModel yet, so the view
    // model and its repositories are kept across recomposition.
    val dashboardViewModel = viewModel<DashboardViewModel> {
        DashboardViewModel(container.paradeRepository, container.authRepository)
    }
    val state = dashboardViewModel.state.collectAsState()
    // Keyed on Unit, so event collection starts once when the destination enters composition and
    // is cancelled when it leaves.
    LaunchedEffect(Unit) {
        dashboardViewModel.events.collect {
            when (it) {
                DashboardEvent.BackToWelcome ->
                    navController.navigate(Routes.LANDING_ROUTE) {
                        // Removes the welcome route and every entry above it from the back stack,
                        // and launchSingleTop keeps a second landing copy from stacking.
                        popUpTo(Routes.WELCOME_ROUTE) { inclusive = true }
                        launchSingleTop = true
                    }
            }
        }
    }
    DashboardScreen(
        state = state.value,
        onCreateNameChange = dashboardViewModel::onCreateNameChange,
        onJoinParade = { code -> navController.navigate(Routes.join(code)) },
        onScanParadeQr = { navController.navigate("qr-scan") },
        onOpenParade = { id -> navController.navigate(Routes.parade(id)) },
        onOpenAccount = { navController.navigate("login") },
        onCreateParade = dashboardViewModel::createParade,
        onStartDateChange = dashboardViewModel::onStartDateChange,
        onEndDateChange = dashboardViewModel::onEndDateChange,
        onRequestDeleteParade = dashboardViewModel::requestDeleteParade,
        onRequestPurgeParade = dashboardViewModel::requestPurgeParade,
        onDismissAction = dashboardViewModel::dismissAction,
    )
}
