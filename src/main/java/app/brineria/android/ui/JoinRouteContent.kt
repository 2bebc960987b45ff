/*
 * Renders the join screen for one navigation entry. It reads an optional "code" argument and
 * builds a JoinViewModel from the container's parade repository. A non-blank code is submitted
 * automatically. The model's one-shot events become navigation, either into a parade or back home.
 */
package app.brineria.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brineria.android.AppContainer
import app.brineria.android.ui.join.JoinNavEvent
import app.brineria.android.ui.join.JoinScreen
import app.brineria.android.ui.join.JoinViewModel

class JoinRouteContent(
    private val container: AppContainer,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing key both become an empty string, so the model
        // always receives a non-null code.
        val code = entry.arguments?.getString("code").orEmpty()
        // The initializer runs only when no JoinViewModel exists yet for the current store owner,
        // so recompositions reuse the same instance and its state.
        val model: JoinViewModel = viewModel {
            JoinViewModel(container.paradeRepository, code)
        }
        val state by model.state.collectAsState()
        // Keyed on code, so it submits again only if the argument changes. A blank code skips
        // this, leaving entry to onSubmitCode.
        LaunchedEffect(code) {
            if (code.isNotBlank()) model.submitScannedCode(code)
        }
        // Keyed on Unit, so one collector runs while this content stays composed. Joined opens the
        // parade with its id and role, and Done returns home.
        LaunchedEffect(Unit) {
            model.events.collect { event ->
                when (event) {
                    is JoinNavEvent.Joined -> initParadeNavigation(navController, event.paradeId, event.role)
                    is JoinNavEvent.Done -> initHomeNavigation(navController)
                }
            }
        }
        JoinScreen(
            state = state,
            onManualCodeChange = model::updateManualCode,
            onCodeScanned = model::submitScannedCode,
            onDisplayNameChange = model::updateDisplayName,
            onSubmitCode = model::submitManualCode,
            onBack = { navController.popBackStack() },
        )
    }
}
