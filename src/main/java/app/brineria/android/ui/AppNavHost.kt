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
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.brineria.android.AppContainer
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
    NavHost(navController = navController, startDestination = Routes.DASHBOARD) {
        composable(Routes.DASHBOARD) { DashboardDestination(container, navController) }
        composable(Routes.LOGIN) { LoginDestination(container, navController) }
        composable(
            Routes.JOIN,
            arguments = listOf(
                navArgument("code") {
                    type = NavType.StringType
                    // With an empty default, a bare "join" route without a query still matches
                    // this destination.
                    defaultValue = ""
                },
            ),
        ) {
            // A missing arguments bundle or a missing key both become an empty string, so the
            // route body always receives a non-null code.
            JoinRouteContent(container, navController, it.arguments?.getString("code").orEmpty())
        }
        composable(Routes.QR_SCAN) { QrScanRouteContent(navController) }
        composable(Routes.PARADE) {
            ParadeRouteContent(container, navController, it)
        }
        composable(Routes.ADMIN) {
            AdminRouteContent(container, navController, it)
        }
        composable(Routes.EVENTS) {
            EventsRouteContent(container, navController, it)
        }
    }
}
