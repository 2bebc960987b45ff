/*
 * Shows the admin screen for one navigation back-stack entry. It reads the parade id from the
 * entry's arguments, gets an AdminViewModel built with repositories from the container, collects
 * its state and passes each screen callback straight to a view-model method. Back navigation pops
 * the nav stack and does not go through the view model.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brineria.android.AppContainer
import app.brineria.android.ui.admin.AdminScreen
import app.brineria.android.ui.admin.AdminViewModel

@Composable
fun AdminRouteContent(
    container: AppContainer,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing argument bundle or key gives an empty id rather than null, so the view model can
    // still be built.
    val paradeId = entry.arguments?.getString("paradeId").orEmpty()
    val viewModel: AdminViewModel =
        viewModel(
            factory =
                viewModelFactory {
                    // This runs only when the current store owner has no AdminViewModel yet, so
                    // the paradeId captured here stays fixed for that view model's life.
                    initializer {
                        AdminViewModel(
                            paradeId = paradeId,
                            adminRepository = container.adminRepository,
                            sessionStore = container.sessionStore,
                        )
                    }
                },
        )
    // The screen recomposes whenever the view model emits a new state.
    val state by viewModel.state.collectAsState()
    AdminScreen(
        state = state,
        onBack = { navController.popBackStack() },
        onSetMapMode = viewModel::setMapMode,
        onMapTap = viewModel::onMapTap,
        onRemoveWaypoint = viewModel::removeWaypoint,
        onMoveWaypoint = viewModel::moveWaypoint,
        onEditSavedRoute = viewModel::editSavedRoute,
        onCalculateRoute = CalculateRouteAction(viewModel),
        onSaveRoute = SaveRouteAction(viewModel),
        onDiscardRoute = DiscardRouteEditingAction(viewModel),
        onDeleteRoute = DeleteRouteAction(viewModel),
        onCreatePosten = ConfirmNewPostenAction(viewModel),
        onCancelPosten = CancelNewPostenAction(viewModel),
        onUpdatePosten = UpdatePostenAction(viewModel),
        onDeletePosten = DeletePostenAction(viewModel),
        onRenameDevice = RenameDeviceAction(viewModel),
        onSetDeviceRole = SetDeviceRoleAction(viewModel),
        onDeleteDevice = DeleteDeviceAction(viewModel),
        onSaveAssignments = SaveAssignmentsAction(viewModel),
        onDismiss = DismissMessagesAction(viewModel),
    )
}
