/*
 * Renders the join screen for one navigation entry. It takes the optional "code" argument and
 * builds a JoinViewModel from the container's parade repository. A non-blank code is filled in
 * automatically. The model's one-shot events become navigation into the joined parade.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.brineria.android.AppContainer
import app.brineria.android.ui.join.JoinScreen
import app.brineria.android.ui.join.JoinViewModel

/** [code] is the route's "code" argument; a missing one is passed as an empty string. */
@Composable
fun JoinRouteContent(
    container: AppContainer,
    navController: NavHostController,
    code: String,
) {
    // The initializer runs only when no JoinViewModel exists yet for the current store owner,
    // so recompositions reuse the same instance and its state.
    val model: JoinViewModel = viewModel {
        JoinViewModel(container.paradeRepository, code)
    }
    val state by model.state.collectAsState()
    // Keyed on code, so it fills in again only if the argument changes. A blank code skips
    // this, leaving entry to the code field.
    LaunchedEffect(code) {
        if (code.isNotBlank()) setInitialCode(model, code)
    }
    // Keyed on Unit, so one collector runs while this content stays composed. Joined opens the
    // parade with its id.
    LaunchedEffect(Unit) {
        collectJoinNavEvents(model, navController)
    }
    JoinScreen(
        state = state,
        onInviteCodeChange = InviteCodeChange(model),
        onDeviceNameChange = DeviceNameChange(model),
        onRoleChange = RoleChange(model),
        onJoin = JoinAction(model),
        onCancel = { navController.popBackStack() },
    )
}
