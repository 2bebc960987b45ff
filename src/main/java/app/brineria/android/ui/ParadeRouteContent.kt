/*
 * Shows the parade screen for one navigation entry. The entry's parade id seeds a ParadeViewModel
 * built from the container's repositories, session store and tracking controller. The screen
 * redraws from the view model's state flow, live updates run only while this content is composed,
 * and navigation events and button taps become navigation or view model calls.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brineria.android.AppContainer
import app.brineria.android.ui.parade.ParadeScreen
import app.brineria.android.ui.parade.ParadeViewModel

@Composable
fun ParadeRouteContent(
    container: AppContainer,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing arguments bundle or key yields an empty id, which is passed on as is rather
    // than rejected.
    val paradeId = entry.arguments?.getString("paradeId").orEmpty()
    // The initializer runs only when no ParadeViewModel is stored yet for the current owner,
    // so recompositions reuse that instance and its first paradeId.
    val vm: ParadeViewModel = viewModel(
        initializer = {
            ParadeViewModel(
                paradeId = paradeId,
                paradeRepository = container.paradeRepository,
                adminRepository = container.adminRepository,
                liveRepository = container.liveRepository,
                sessionStore = container.sessionStore,
                trackingController = container.trackingController,
            )
        },
    )
    val state by vm.state.collectAsState()

    // Keyed on Unit, so startLive runs once when this enters composition and stopLive once
    // when it leaves.
    DisposableEffect(Unit) {
        vm.startLive()
        StopLiveOnDispose(vm)
    }

    LaunchedEffect(Unit) {
        // Collects for as long as this content stays composed; an exit pops the parade screen.
        collectParadeNavEvents(vm, navController)
    }

    ParadeScreen(
        state = state,
        onBack = { navController.popBackStack() },
        onToggleTracking = toggleTracking(vm),
        onOpenAdmin = {
            navController.navigate(Routes.admin(paradeId))
        },
        onOpenEvents = {
            navController.navigate(Routes.events(paradeId))
        },
        onDeleteParade = deleteParade(vm),
        onLeaveParade = leaveParade(vm),
        onErrorDismissed = dismissError(vm),
    )
}
