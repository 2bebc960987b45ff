/*
 * Lays out the admin screen inside the scaffold padding: fixed header rows, a map, and a scrolling
 * column of route, posten and device cards. Being invocable with PaddingValues from composition,
 * it can fill the scaffold's content slot. Map taps and most card actions go straight to the
 * passed callbacks. Delete requests and device assignment only write into the shared confirm and
 * assignDevice states.
 */
package app.brineria.android.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LatLng
import app.brineria.android.ui.map.OsmMap
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.lineGray

/** Content of the admin screen inside the scaffold padding: header, map and the edit cards. */
internal class AdminScreenInnerContent(
    private val onBack: () -> Unit,
    private val state: AdminUiState,
    private val onMapTap: (LatLng) -> Unit,
    private val onSetMapMode: (MapEditMode) -> Unit,
    private val onRemoveWaypoint: (Int) -> Unit,
    private val onMoveWaypoint: (Int, Int) -> Unit,
    private val onEditSavedRoute: () -> Unit,
    private val onCalculateRoute: () -> Unit,
    private val onSaveRoute: () -> Unit,
    private val onDiscardRoute: () -> Unit,
    private val onCreatePosten: (String, String) -> Unit,
    private val onCancelPosten: () -> Unit,
    private val onUpdatePosten: (String, String, String) -> Unit,
    private val onDeletePosten: (String) -> Unit,
    private val onRenameDevice: (String, String) -> Unit,
    private val onSetDeviceRole: (String, String) -> Unit,
    private val confirm: MutableState<AdminConfirm?>,
    private val assignDevice: MutableState<Device?>,
) {
  @Composable
  operator fun invoke(innerPadding: PaddingValues) {
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
      // These rows carry no weight, so they take their own height first, and the map and the card
      // column split what remains 40 to 60.
      HazardStripeBar()
      AdminHeader(onBack)
      HorizontalDivider(thickness = 1.dp, color = lineGray)
      // Taps go to the active edit mode; with no mode active the map is display-only.
      Box(modifier = Modifier.fillMaxWidth().weight(0.4f), contentAlignment = Alignment.TopStart) {
        // The line drawn is the preview route while it has points. An empty preview falls back to
        // the saved route's points, and with no saved route nothing is drawn. Passing null for
        // onMapTap keeps taps from reaching onMapTap while no edit mode is active.
        OsmMap(toPostenMarkers(state, stringResource(R.string.admin_posten_new_title)),
            toWaypointMarkers(state),
            state.previewRoute.ifEmpty { state.savedRoute?.routePoints ?: emptyList() },
            emptyList(),
            modifier = Modifier.fillMaxSize(),
            onMapTap = if (state.mapMode == MapEditMode.NONE) null else onMapTap)
        if (state.mapMode != MapEditMode.NONE) {
          // Every mode other than WAYPOINTS gets the posten hint, so any further edit mode would
          // show that text too.
          val hint = when (state.mapMode) {
            MapEditMode.WAYPOINTS -> R.string.admin_map_hint_waypoints
            else -> R.string.admin_map_hint_posten
          }
          MapModeHint(stringResource(hint), modifier = Modifier.align(Alignment.TopCenter).padding(12.dp))
        }
      }
      // Padding comes after verticalScroll, so the 16 dp inset scrolls together with the cards.
      Column(modifier = Modifier.fillMaxWidth().weight(0.6f).verticalScroll(rememberScrollState()).padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Route deletion is not performed here; it only sets confirm to DeleteRoute.
        RouteCard(state, onSetMapMode = onSetMapMode, onRemoveWaypoint = onRemoveWaypoint, onMoveWaypoint = onMoveWaypoint, onEditSavedRoute = onEditSavedRoute, onCalculateRoute = onCalculateRoute, onSaveRoute = onSaveRoute, onDiscard = onDiscardRoute, onAskDelete = { confirm.value = AdminConfirm.DeleteRoute })
        PostenCard(state, onSetMapMode = onSetMapMode, onCreate = onCreatePosten, onCancelNew = onCancelPosten, onUpdate = onUpdatePosten, onDelete = onDeletePosten)
        // Device deletion likewise sets confirm with the device, and opening assignment stores the
        // device in assignDevice.
        DevicesCard(state, onRename = onRenameDevice, onSetRole = onSetDeviceRole, onAskDelete = { confirm.value = AdminConfirm.DeleteDevice(it) }, onOpenAssign = { assignDevice.value = it })
      }
    }
  }
}
