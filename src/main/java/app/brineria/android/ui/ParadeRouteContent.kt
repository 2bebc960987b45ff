/*
 * Shows the parade screen for one navigation entry. The entry's parade id seeds a ParadeViewModel
 * built from the container's repositories, session store and tracking controller. The screen
 * redraws from the view model's state flow, live updates run only while this content is composed,
 * and effects and button taps become navigation or view model calls.
 */
package app.brineria.android.ui

import androidx.compose.animation.AnimatedContentScope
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

internal class ParadeRouteContent(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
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
                    repo = container.paradeRepository,
                    adminRepo = container.adminRepository,
                    liveRepo = container.liveRepository,
                    tokenStore = container.sessionStore,
                    trackingController = container.trackingController,
                )
            },
        )
        val state by vm.state.collectAsState()

        // Keyed on Unit, so startLive runs once when this enters composition and stopLive once
        // when it leaves.
        DisposableEffect(Unit) {
            vm.startLive()
            onDispose { vm.stopLive() }
        }

        LaunchedEffect(Unit) {
            // Collects for as long as this content stays composed; the devices route uses the
            // effect's own parade id, not the local one.
            vm.effects.collect { effect ->
                when (effect) {
                    is ParadeEffect.OpenDevices -> navController.navigate(Routes.devices(effect.paradeId))
                }
            }
        }

        ParadeScreen(
            state = state,
            onBack = { navController.popBackStack() },
            onOpenBoards = vm::openBoards,
            onOpenAdmin = {
                navController.navigate(Routes.admin(paradeId))
            },
            onOpenPostenEvents = {
                navController.navigate(Routes.events(paradeId))
            },
            onStartFollowMe = vm::startFollowMe,
            onStopFollowMe = vm::stopFollowMe,
            onPublishBoardPosition = vm::publishBoardPosition,
        )
    }
}
