/*
 * Holds an immutable snapshot of the admin screen: devices, positions, persisted assignments, the
 * saved and edited route, the map mode, and busy and message flags. The derived members recompute
 * from these fields on every access, so they always match the copy they are read from.
 */
package app.brineria.android.ui.admin

import app.brineria.android.data.model.CentralPosition
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LatLng
import app.brineria.android.data.model.PlannedRoute

data class AdminUiState(
    val devices: List<Device> = emptyList(),
    val posten: List<CentralPosition> = emptyList(),
    /** The creator's device — its account must not be deleted. */
    val creatorDeviceId: String? = null,
    /** This admin's own device id. */
    val ownDeviceId: String? = null,
    /** persisted assignments: deviceId -> posten ids */
    val assignments: Map<String, List<String>> = emptyMap(),
    val savedRoute: PlannedRoute? = null,
    val editWaypoints: List<LatLng> = emptyList(),
    /** Street path through [editWaypoints] — preview only. */
    val previewRoute: List<LatLng> = emptyList(),
    val mapMode: MapEditMode = MapEditMode.NONE,
    /** A tapped map position for a new position. */
    val pendingPosten: LatLng? = null,
    val isBusy: Boolean = false,
    val isCalculating: Boolean = false,
    val error: String? = null,
    /** Informational (not error) message. */
    val notice: String? = null,
) {
    /** Devices ordered by role priority, unknown roles last. */
    val sortedDevices: List<Device>
        get() = devices.sortedBy { RolePriority[it.role] ?: 99 }

    /** The creator's device account must stay undeletable. */
    fun canDeleteDevice(deviceId: String): Boolean =
        creatorDeviceId == null || deviceId != creatorDeviceId

    /**
     * Resolves a device's persisted posten ids to display names. An id with no matching entry in
     * posten is dropped. A null or blank name becomes "Position". Duplicate ids give duplicate
     * names. For example, ids [a, x], where only a exists and its name is blank, yield
     * ["Position"].
     */
    fun assignedPostenNames(deviceId: String): List<String> {
        // A device with no assignment entry gets an empty list rather than null.
        val ids = assignments[deviceId].orEmpty()
        return ids.mapNotNull { id ->
            posten.firstOrNull { it.id == id }?.let { it.name?.takeIf { name -> name.isNotBlank() } ?: "Position" }
        }
    }

    /** True while a route is being edited. */
    val isEditingRoute: Boolean get() = mapMode == MapEditMode.WAYPOINTS || editWaypoints.isNotEmpty()
}
