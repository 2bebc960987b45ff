/*
 * Shows the events screen for one navigation back-stack entry. It reads the parade id from the
 * entry's arguments and gets an EventsViewModel through a remembered initializer. It then collects
 * the view model's state and passes it to EventsScreen with a set of callbacks. Two callbacks
 * drive the NavHostController: one goes back and one opens the login route. The rest forward
 * directly to view-model methods.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brineria.android.AppContainer
import app.brineria.android.ui.events.EventsScreen
import app.brineria.android.ui.events.EventsUiState
import app.brineria.android.ui.events.EventsViewModel

@Composable
fun EventsRouteContent(
    container: AppContainer,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // A missing bundle or argument gives an empty id instead of null, so the view model is always
    // given a String.
    val paradeId: String = entry.arguments?.getString("paradeId") ?: ""
    // The factory is recreated only when the parade or the container changes.
    val vm: EventsViewModel =
        viewModel<EventsViewModel>(initializer = remember(paradeId, container) {
        // viewModel calls this initializer only when the current store owner has no
        // EventsViewModel yet.
        { EventsViewModel(paradeId = paradeId, adminRepository = container.adminRepository, sessionStore = container.sessionStore) }
    })
    // Delegating through collectAsState recomposes the screen on every new state the view model
    // emits.
    val state: EventsUiState by vm.state.collectAsState()
    // Each callback is remembered against controller or vm, so recompositions keep the same lambda
    // instances. The arguments bind by position, so their order must match EventsScreen's
    // parameters.
    EventsScreen(state, remember(controller) { { controller.popBackStack() } }, remember(controller) { { controller.navigate(Routes.LOGIN) } },
        remember(vm) { vm::startNewEvent }, remember(vm) {
        vm::startEdit
    }, remember(vm) { vm::cancelForm }, remember(vm) { vm::setVeranstalter }, remember(vm) { vm::setStart }, remember(vm) { vm::setEnd }, remember(vm) {
        vm::saveForm
    }, remember(vm) { vm::deleteEvent }, remember(vm) { vm::uploadPermit }, remember(vm) { vm::viewPermit }, remember(vm) { vm::consumePermitUrl }, remember(vm) {
        vm::deletePermit
    }, remember(vm) { vm::setNameInput }, remember(vm) { vm::saveParadeName }, remember(vm) { vm::generateUploadLink }, remember(vm) {
        vm::dismissError
    })
}

