/*
 * Wraps every argument of the admin screen body in one object that can be called from
 * composition, so the body can be run again later with the same inputs. The state and all
 * callbacks are fixed at construction.
 */
package app.brineria.android.ui.admin

import androidx.compose.runtime.Composable
import app.brineria.android.data.model.LatLng

/** Re-runs the screen body with the captured arguments. */
class AdminScreenBodyCall(
    private val state: AdminUiState,
    private val onBack: () -> Unit,
    private val onMoveWaypoint: (Int, Int) -> Unit,
    private val onRenameDevice: (String, String) -> Unit,
    private val onRemoveWaypoint: (Int) -> Unit,
    private val onSetMapMode: (MapEditMode) -> Unit,
    private val onMapTap: (LatLng) -> Unit,
    private val onDeletePosten: (String) -> Unit,
    private val onSetDeviceRole: (String, String) -> Unit,
    private val onEditSavedRoute: () -> Unit,
    private val onCalculateRoute: () -> Unit,
    private val onSaveRoute: () -> Unit,
    private val onDiscardRoute: () -> Unit,
    private val onCancelPosten: () -> Unit,
    private val onCreatePosten: (String, String) -> Unit,
    private val onDeleteRoute: () -> Unit,
    private val onUpdatePosten: (String, String, String) -> Unit,
    private val onDeleteDevice: (String) -> Unit,
    private val onSaveAssignments: (String, List<String>) -> Unit,
    private val onDismiss: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    // Argument order must match AdminScreenBody's parameters exactly. Several callbacks share a
    // type, such as onRenameDevice and onSetDeviceRole, which both take (String, String), so a
    // swapped pair would still compile.
    AdminScreenBody(state, onBack, onMoveWaypoint, onRenameDevice, onRemoveWaypoint, onSetMapMode,
        onMapTap, onDeletePosten, onSetDeviceRole, onEditSavedRoute, onCalculateRoute, onSaveRoute,
        onDiscardRoute, onCancelPosten, onCreatePosten, onDeleteRoute, onUpdatePosten, onDeleteDevice,
        onSaveAssignments, onDismiss)
  }
}
