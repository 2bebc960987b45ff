/*
 * The admin screen of one parade: a scaffold whose content is AdminScreenInnerContent (header, map
 * and the route, Posten and device cards), the confirmation dialog for deletions, the dialog that
 * assigns Posten to a device, and the map markers built from the admin state. Errors (red) and
 * notices (plain) are shown in the snackbar and then dismissed.
 */
package app.brineria.android.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.data.model.CentralPosition
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LatLng
import app.brineria.android.ui.components.ScreenHeader
import app.brineria.android.ui.components.AppBadge
import app.brineria.android.ui.components.AppCard
import app.brineria.android.ui.components.AppTextField
import app.brineria.android.ui.components.ErrorSnackbarHost
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.parade.roleLabelRes
import app.brineria.android.ui.map.DeviceMarker
import app.brineria.android.ui.map.WaypointMarker
import app.brineria.android.ui.map.markerColorForRole
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.ordnerPositionOrange
import app.brineria.android.ui.theme.paper
import app.brineria.android.ui.theme.routeWaypointGreen
import app.brineria.android.ui.theme.signalOrange
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.statusRed
import app.brineria.android.ui.theme.white

/** Admin screen: runs the body through [AdminScreenBodyCall] with the given state and callbacks. */
@Composable
fun AdminScreen(
    state: AdminUiState,
    onBack: () -> Unit,
    onSetMapMode: (MapEditMode) -> Unit,
    onMapTap: (LatLng) -> Unit,
    onRemoveWaypoint: (Int) -> Unit,
    onMoveWaypoint: (Int, Int) -> Unit,
    onEditSavedRoute: () -> Unit,
    onCalculateRoute: () -> Unit,
    onSaveRoute: () -> Unit,
    onDiscardRoute: () -> Unit,
    onDeleteRoute: () -> Unit,
    onCreatePosten: (String, String) -> Unit,
    onCancelPosten: () -> Unit,
    onUpdatePosten: (String, String, String) -> Unit,
    onDeletePosten: (String) -> Unit,
    onRenameDevice: (String, String) -> Unit,
    onSetDeviceRole: (String, String) -> Unit,
    onDeleteDevice: (String) -> Unit,
    onSaveAssignments: (String, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    AdminScreenBodyCall(state, onBack, onMoveWaypoint, onRenameDevice, onRemoveWaypoint, onSetMapMode,
        onMapTap, onDeletePosten, onSetDeviceRole, onEditSavedRoute, onCalculateRoute, onSaveRoute,
        onDiscardRoute, onCancelPosten, onCreatePosten, onDeleteRoute, onUpdatePosten, onDeleteDevice,
        onSaveAssignments, onDismiss)()
}

/** Scaffold with the inner content, the snackbar for messages and the two dialogs. */
@Composable
internal fun AdminScreenBody(
    state: AdminUiState,
    onBack: () -> Unit,
    onMoveWaypoint: (Int, Int) -> Unit,
    onRenameDevice: (String, String) -> Unit,
    onRemoveWaypoint: (Int) -> Unit,
    onSetMapMode: (MapEditMode) -> Unit,
    onMapTap: (LatLng) -> Unit,
    onDeletePosten: (String) -> Unit,
    onSetDeviceRole: (String, String) -> Unit,
    onEditSavedRoute: () -> Unit,
    onCalculateRoute: () -> Unit,
    onSaveRoute: () -> Unit,
    onDiscardRoute: () -> Unit,
    onCancelPosten: () -> Unit,
    onCreatePosten: (String, String) -> Unit,
    onDeleteRoute: () -> Unit,
    onUpdatePosten: (String, String, String) -> Unit,
    onDeleteDevice: (String) -> Unit,
    onSaveAssignments: (String, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val confirm = remember { mutableStateOf<AdminConfirm?>(null) }
    val assignDevice = remember { mutableStateOf<Device?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Fehler und Hinweise im Snackbar zeigen und danach quittieren.
    val message = state.error ?: state.notice
    if (message != null) {
        LaunchedEffect(message) {
            snackbarHostState.showSnackbar(message)
            onDismiss()
        }
    }

    Scaffold(
        snackbarHost = {
            if (state.error != null) ErrorSnackbarHost(hostState = snackbarHostState) else SnackbarHost(snackbarHostState)
        },
        containerColor = paper,
    ) { innerPadding ->
        AdminScreenInnerContent(onBack, state, onMapTap, onSetMapMode, onRemoveWaypoint, onMoveWaypoint,
            onEditSavedRoute, onCalculateRoute, onSaveRoute, onDiscardRoute, onCreatePosten, onCancelPosten,
            onUpdatePosten, onDeletePosten, onRenameDevice, onSetDeviceRole, confirm, assignDevice)(innerPadding)
    }

    // The dialog closes before the deletion runs.
    confirm.value?.let { action ->
        AdminConfirmDialog(
            action = action,
            state = state,
            onConfirm = {
                confirm.value = null
                when (action) {
                    is AdminConfirm.DeleteDevice -> onDeleteDevice(action.deviceId)
                    AdminConfirm.DeleteRoute -> onDeleteRoute()
                }
            },
            onDismiss = { confirm.value = null },
        )
    }
    assignDevice.value?.let { device ->
        AssignPostenDialog(
            device = device,
            state = state,
            onSave = { ids ->
                assignDevice.value = null
                onSaveAssignments(device.id, ids)
            },
            onDismiss = { assignDevice.value = null },
        )
    }
}

/** Kopfzeile mit Zurück, Titel und Untertitel. */
@Composable
internal fun AdminHeader(onBack: () -> Unit) = ScreenHeader(onBack, R.string.admin_title, R.string.admin_subtitle)

/** Hinweis über der Karte, was ein Tippen im aktiven Modus bewirkt. */
@Composable
internal fun MapModeHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.clip(RoundedCornerShape(50)).background(darkInk.copy(alpha = 0.85f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = white,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Routenkarte: gespeicherte Route (bearbeiten, löschen) oder der Entwurf mit seinen Wegpunkten
 * (verschieben, entfernen), Berechnen, Speichern und Verwerfen.
 */
@Composable
internal fun RouteCard(
    state: AdminUiState,
    onSetMapMode: (MapEditMode) -> Unit,
    onRemoveWaypoint: (Int) -> Unit,
    onMoveWaypoint: (Int, Int) -> Unit,
    onEditSavedRoute: () -> Unit,
    onCalculateRoute: () -> Unit,
    onSaveRoute: () -> Unit,
    onDiscard: () -> Unit,
    onAskDelete: () -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.admin_route_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(stringResource(R.string.admin_route_intro), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
        Spacer(modifier = Modifier.height(8.dp))
        val saved = state.savedRoute
        if (saved != null && !state.isEditingRoute) {
            Text(stringResource(R.string.admin_route_saved_label), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.admin_route_saved_stats, saved.waypoints.size, saved.routePoints.size), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton(stringResource(R.string.admin_route_edit), onClick = onEditSavedRoute, modifier = Modifier.weight(1f))
                SecondaryPillButton(stringResource(R.string.admin_route_delete_button), onClick = onAskDelete, modifier = Modifier.weight(1f), enabled = !state.isBusy)
            }
        } else if (state.mapMode != MapEditMode.WAYPOINTS) {
            PillButton(stringResource(R.string.admin_route_select_waypoints), onClick = { onSetMapMode(MapEditMode.WAYPOINTS) }, modifier = Modifier.fillMaxWidth())
        } else {
            SecondaryPillButton(stringResource(R.string.admin_route_stop_selecting), onClick = { onSetMapMode(MapEditMode.NONE) }, modifier = Modifier.fillMaxWidth())
        }
        if (state.editWaypoints.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(stringResource(R.string.admin_route_waypoints_title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            val last = state.editWaypoints.lastIndex
            state.editWaypoints.forEachIndexed { index, _ ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val label = when (index) {
                        0 -> stringResource(R.string.admin_waypoint_start)
                        last -> stringResource(R.string.admin_waypoint_end)
                        else -> stringResource(R.string.admin_waypoint_n, index + 1)
                    }
                    Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    IconButton(onClick = { onMoveWaypoint(index, index - 1) }, enabled = index > 0) {
                        Icon(Icons.Filled.KeyboardArrowUp, contentDescription = stringResource(R.string.admin_waypoint_move_up))
                    }
                    IconButton(onClick = { onMoveWaypoint(index, index + 1) }, enabled = index < last) {
                        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.admin_waypoint_move_down))
                    }
                    IconButton(onClick = { onRemoveWaypoint(index) }) {
                        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.admin_waypoint_remove))
                    }
                }
            }
        }
        if (state.isEditingRoute) {
            Spacer(modifier = Modifier.height(12.dp))
            // A route needs at least two waypoints; the view model refuses fewer as well.
            PillButton(
                stringResource(if (state.isCalculating) R.string.admin_route_calculating else R.string.admin_route_calculate),
                onClick = onCalculateRoute,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isCalculating && state.editWaypoints.size >= 2,
            )
            if (state.previewRoute.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(stringResource(R.string.admin_route_calculated), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
                Spacer(modifier = Modifier.height(8.dp))
                PillButton(
                    stringResource(if (state.isBusy) R.string.admin_route_saving else R.string.admin_route_save),
                    onClick = onSaveRoute,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isBusy,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            SecondaryPillButton(stringResource(R.string.admin_route_discard), onClick = onDiscard, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** Postenkarte: hält die Eingabepuffer und zeichnet [PostenCardContent]. */
@Composable
internal fun PostenCard(
    state: AdminUiState,
    onSetMapMode: (MapEditMode) -> Unit,
    onCreate: (String, String) -> Unit,
    onCancelNew: () -> Unit,
    onUpdate: (String, String, String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val newName = remember { mutableStateOf("") }
    val newDescription = remember { mutableStateOf("") }
    val editingId = remember { mutableStateOf<String?>(null) }
    val editName = remember { mutableStateOf("") }
    val editDescription = remember { mutableStateOf("") }
    // Each new Posten form starts empty.
    LaunchedEffect(state.pendingPosten == null) {
        newName.value = ""
        newDescription.value = ""
    }
    AppCard(modifier = Modifier.fillMaxWidth()) {
        PostenCardContent(state, onSetMapMode, newName, newDescription, onCreate, onCancelNew, onUpdate, onDelete,
            editingId, editName, editDescription)(this)
    }
}

/** Editor für einen bestehenden Posten. */
@Composable
internal fun PostenEditRow(
    name: String,
    description: String,
    onNameChanged: (String) -> Unit,
    onDescriptionChanged: (String) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppTextField(value = name, onValueChange = onNameChanged, label = stringResource(R.string.admin_posten_name_label), modifier = Modifier.fillMaxWidth())
        AppTextField(value = description, onValueChange = onDescriptionChanged, label = stringResource(R.string.admin_posten_description_label), modifier = Modifier.fillMaxWidth(), singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton(stringResource(R.string.admin_save), onClick = onSave, modifier = Modifier.weight(1f))
            SecondaryPillButton(stringResource(R.string.auth_cancel), onClick = onCancel, modifier = Modifier.weight(1f))
        }
    }
}

/** Eine Zeile der Postenliste mit Bearbeiten und Löschen. */
@Composable
internal fun PostenRow(posten: CentralPosition, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(ordnerPositionOrange))
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(posten.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.admin_posten_unnamed), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            posten.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
            }
        }
        TextButton(onClick = onEdit) { Text(stringResource(R.string.admin_edit), color = darkInk) }
        TextButton(onClick = onDelete) { Text(stringResource(R.string.admin_delete), color = statusRed) }
    }
}

/** Gerätekarte: alle Geräte nach Rolle sortiert, jedes mit Umbenennen, Rolle, Zuweisen und Löschen. */
@Composable
internal fun DevicesCard(
    state: AdminUiState,
    onRename: (String, String) -> Unit,
    onSetRole: (String, String) -> Unit,
    onAskDelete: (String) -> Unit,
    onOpenAssign: (Device) -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.admin_devices_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        state.sortedDevices.forEachIndexed { index, device ->
            if (index > 0) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), thickness = 1.dp, color = lineGray)
            }
            DeviceRow(device, state, onRename, onSetRole, onAskDelete, onOpenAssign)
        }
    }
}

/** Rollen, die ein Admin vergeben kann: Wert fürs Backend und Bezeichnung. */
private val AdminRoles = listOf(
    "start" to R.string.role_start,
    "middle" to R.string.role_middle,
    "end" to R.string.role_end,
    "participant" to R.string.role_participant,
)

@Composable
private fun DeviceRow(
    device: Device,
    state: AdminUiState,
    onRename: (String, String) -> Unit,
    onSetRole: (String, String) -> Unit,
    onAskDelete: (String) -> Unit,
    onOpenAssign: (Device) -> Unit,
) {
    var editing by remember(device.id) { mutableStateOf(false) }
    var name by remember(device.id) { mutableStateOf(device.name.orEmpty()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(markerColorForRole(device.role)))
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(device.name ?: stringResource(R.string.parade_device_unnamed), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (device.id == state.ownDeviceId) {
                    Spacer(modifier = Modifier.width(6.dp))
                    AppBadge(text = stringResource(R.string.parade_own_device))
                }
            }
            Text(stringResource(roleLabelRes(device.role)), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
            val assigned = state.assignedPostenNames(device.id)
            if (assigned.isNotEmpty()) {
                Text(assigned.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
            }
        }
    }
    // Equal weights let long labels wrap instead of pushing the last button out of the row.
    Row {
        TextButton(onClick = { name = device.name.orEmpty(); editing = !editing }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.admin_device_edit), color = darkInk) }
        TextButton(onClick = { onOpenAssign(device) }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.admin_assign_button), color = darkInk) }
        // The creator's device cannot be deleted.
        if (state.canDeleteDevice(device.id)) {
            TextButton(onClick = { onAskDelete(device.id) }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.admin_device_delete_button), color = statusRed) }
        }
    }
    if (editing) {
        AppTextField(value = name, onValueChange = { name = it }, label = stringResource(R.string.admin_device_name_label), placeholder = stringResource(R.string.admin_device_name_placeholder), modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton(stringResource(R.string.admin_save), onClick = { onRename(device.id, name); editing = false }, modifier = Modifier.weight(1f), enabled = !state.isBusy)
            SecondaryPillButton(stringResource(R.string.auth_cancel), onClick = { editing = false }, modifier = Modifier.weight(1f))
        }
        Spacer(modifier = Modifier.height(8.dp))
        // A role is set as soon as it is picked.
        Text(stringResource(R.string.admin_device_role_label), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = softInk)
        AdminRoles.forEach { (role, labelRes) ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .selectable(selected = device.role == role, onClick = { onSetRole(device.id, role) }, enabled = !state.isBusy, role = Role.RadioButton),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = device.role == role, onClick = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text(stringResource(labelRes), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Bestätigungsdialog für das Löschen eines Geräts oder der gespeicherten Route. */
@Composable
private fun AdminConfirmDialog(
    action: AdminConfirm,
    state: AdminUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val (title, text, button) = when (action) {
        is AdminConfirm.DeleteDevice -> {
            val name = state.devices.firstOrNull { it.id == action.deviceId }?.name ?: stringResource(R.string.parade_device_unnamed)
            Triple(stringResource(R.string.admin_device_delete_title), stringResource(R.string.admin_device_delete_text, name), stringResource(R.string.admin_device_delete_button))
        }
        AdminConfirm.DeleteRoute ->
            Triple(stringResource(R.string.admin_route_delete_title), stringResource(R.string.admin_route_delete_text), stringResource(R.string.admin_route_delete_button))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(button, color = statusRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel), color = darkInk) } },
        title = { Text(title) },
        text = { Text(text) },
        containerColor = white,
        titleContentColor = darkInk,
        textContentColor = softInk,
    )
}

/** Dialog zum Zuweisen von Posten an ein Gerät; gespeichert wird in der Reihenfolge der Postenliste. */
@Composable
private fun AssignPostenDialog(
    device: Device,
    state: AdminUiState,
    onSave: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val selected = remember(device.id) { mutableStateListOf<String>().apply { addAll(state.assignments[device.id].orEmpty()) } }
    val name = device.name ?: stringResource(R.string.parade_device_unnamed)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(state.posten.map { it.id }.filter { it in selected }) }, enabled = !state.isBusy) {
                Text(stringResource(R.string.admin_save), color = signalOrange)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel), color = darkInk) } },
        title = { Text(stringResource(R.string.admin_assign_title, name)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.admin_assign_text, name))
                if (state.posten.isEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(stringResource(R.string.admin_assign_empty), style = MaterialTheme.typography.bodySmall)
                }
                state.posten.forEach { pos ->
                    val checked = pos.id in selected
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .toggleable(value = checked, onValueChange = { if (it) selected.add(pos.id) else selected.remove(pos.id) }, role = Role.Checkbox),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = null)
                        Text(pos.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.admin_posten_unnamed))
                    }
                }
            }
        },
        containerColor = white,
        titleContentColor = darkInk,
        textContentColor = softInk,
    )
}

/** Posten als Kartenmarker, dazu der angetippte Ort eines neuen Postens mit [newPostenTitle]. */
internal fun toPostenMarkers(state: AdminUiState, newPostenTitle: String): List<DeviceMarker> = buildList {
    state.posten.forEach { pos ->
        add(
            DeviceMarker(
                id = "posten-${pos.id}",
                latitude = pos.latitude,
                longitude = pos.longitude,
                color = ordnerPositionOrange,
                title = pos.name?.takeIf { it.isNotBlank() } ?: "Position",
            ),
        )
    }
    state.pendingPosten?.let { pending ->
        add(DeviceMarker(id = "posten-new", latitude = pending.lat, longitude = pending.lng, color = signalOrange, title = newPostenTitle))
    }
}

/** Nummerierte Wegpunkte: die des Entwurfs beim Bearbeiten, sonst die der gespeicherten Route. */
internal fun toWaypointMarkers(state: AdminUiState): List<WaypointMarker> =
    (if (state.isEditingRoute) state.editWaypoints else state.savedRoute?.waypoints.orEmpty()).mapIndexed { index, point ->
        WaypointMarker(
            id = "wp-$index",
            latitude = point.lat,
            longitude = point.lng,
            color = routeWaypointGreen,
            label = (index + 1).toString(),
        )
    }
