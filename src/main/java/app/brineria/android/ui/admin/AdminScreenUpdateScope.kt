/*
 * Wraps every argument of the admin screen body in one object that can be called with a composer
 * and an int flag value, so the body can be run again later with the same inputs. The state, all
 * twenty callbacks and both stored flag ints are fixed at construction. Only the composer and the
 * flags passed to invoke change from one call to the next.
 */
package app.brineria.android.ui.admin

import androidx.compose.runtime.Composer
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LatLng

/** Re-runs the screen body with the captured arguments and changed flags. */
class AdminScreenUpdateScope(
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
    private val onSelectDevice: (Device) -> Unit,
    private val onSaveRouteName: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * The composer is typed nullable by the Function2 signature and is passed on as received, so
   * AdminScreenBody decides how a null composer is handled.
   */
  override fun invoke(composer: Composer?, flags: Int) {
    // Argument order must match AdminScreenBody's parameters exactly. Several callbacks share a
    // type, such as onRenameDevice and onSetDeviceRole, which both take (String, String), so a
    // swapped pair would still compile.
    AdminScreenBody(state, onBack, onMoveWaypoint, onRenameDevice, onRemoveWaypoint, onSetMapMode,
        onMapTap, onDeletePosten, onSetDeviceRole, onEditSavedRoute, onCalculateRoute, onSaveRoute,
        onDiscardRoute, onCancelPosten, onCreatePosten, onDeleteRoute, onUpdatePosten, onSelectDevice,
        onSaveRouteName, onDismiss, `$changed`, `$changed1`, composer, flags)
  }
}
