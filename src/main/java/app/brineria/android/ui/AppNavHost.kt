/*
 * Builds the app's navigation graph and connects two outside event sources to it. The link-code
 * flow is collected as state, and each new non-null value causes one navigation to the join route.
 * The dashboard's view model sends events that open a parade. Every screen gets the same
 * navController, so any screen can move to any route in this graph. Routes with path segments and
 * query arguments hold their values in the back-stack entry, not in screen parameters.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.brineria.android.AppContainer
import app.brineria.android.ui.dashboard.DashboardNavEvent
import app.brineria.android.ui.dashboard.DashboardViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Top-level navigation: dashboard is the start destination. Join codes from links
 * navigate to the join route.
 */
@Composable
fun AppNavHost(
    container: AppContainer,
    navController: NavHostController = rememberNavController(),
    pendingDeepLinkCode: StateFlow<String?> = MutableStateFlow(null),
    onJoinCodeConsumed: () -> Unit = {},
) {
    val joinCodeFromLink by pendingDeepLinkCode.collectAsState()
    // The effect is keyed on the code value, so it restarts only when that value changes; a null
    // value does nothing, and the same code emitted twice in a row does not navigate again.
    LaunchedEffect(joinCodeFromLink) {
        joinCodeFromLink?.let { code ->
            onJoinCodeConsumed()
            navController.navigate(Routes.join(code)) {
                // If the join destination is already on top of the back stack, it is reused
                // instead of a second copy being pushed.
                launchSingleTop = true
            }
        }
    }
    NavHost(navController = navController, startDestination = "dashboard") {
        composable("dashboard") {
            val viewModel: DashboardViewModel = viewModel(factory = container.dashboardViewModelFactory)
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
                viewModel = viewModel,
                navController = navController,
                onCreateParade = viewModel::createParade,
                onLogout = viewModel::logout,
                onSearchChange = viewModel::setSearchFilter,
                onStatusFilterChange = viewModel::setStatusFilter,
                onYearFilterChange = viewModel::setYearFilter,
                onVeranstalterFilterChange = viewModel::setVeranstalterFilter,
                onDismissError = viewModel::dismissError,
            )
        }
        composable("login") { LoginScreen(container, navController) }
        composable(
            "join?code={code}",
            arguments = listOf(
                navArgument("code") {
                    type = NavType.StringType
                    // With an empty default, a bare "join" route without a query still matches
                    // this destination.
                    defaultValue = ""
                },
            ),
        ) { JoinScreen(container, navController) }
        composable("qr-scan") { QrScanScreen(navController) }
        composable("parade/{paradeId}") { ParadeScreen(container, navController) }
        composable("admin/{paradeId}") { AdminScreen(container, navController) }
        composable("events/{paradeId}") { EventsScreen(container, navController) }
    }
}
