package app.brineria.android.ui.parade

import app.brineria.android.data.model.CentralPosition
import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LatLng
import app.brineria.android.data.model.LivePosition

/**
 * Screen state for one parade; defaults describe an empty, not yet loaded parade.
 */
data class ParadeUiState(
    val paradeName: String = "",
    val inviteCode: String? = null,
    val creatorDeviceId: String? = null,
    val ownDeviceId: String? = null,
    val isOwner: Boolean = false,
    /** true if this device locally knows itself to be the creator. */
    val isCreatorLocal: Boolean = false,
    val isObserver: Boolean = false,
    val devices: List<Device> = emptyList(),
    val positions: Map<String, LivePosition> = emptyMap(),
    val plannedRoutePoints: List<LatLng> = emptyList(),
    val plannedWaypoints: List<LatLng> = emptyList(),
    val postenPositions: List<CentralPosition> = emptyList(),
    val liveOsrmRoutePoints: List<LatLng> = emptyList(),
    val isTracking: Boolean = false,
    val isBusy: Boolean = false,
    val nowMillis: Long = 0L,
    val error: String? = null,
) {
    /** True for the owner, the creator device, or a device that locally knows itself to be the creator. */
    val isAdmin: Boolean get() = isOwner || (creatorDeviceId != null && creatorDeviceId == ownDeviceId) || isCreatorLocal

    /**
     * Devices whose role has no RolePriority entry get 99, so they sort after every listed role;
     * sortedBy is stable, so equal roles keep their order.
     */
    val sortedDevices: List<Device> get() = devices.sortedBy { RolePriority[it.role] ?: 99 }

    /** Prefer OSRM snapped coordinates; fall back to the device-position path if empty. */
    val liveRoutePoints: List<LatLng>
        get() = liveOsrmRoutePoints.ifEmpty { deviceLivePath }

    /**
     * Fallback path from start through middles to end. It is empty unless both a start and an end
     * device exist and each has a position. Middles without positions are dropped, and only the
     * first start and end devices count.
     */
    private val deviceLivePath: List<LatLng>
        get() {
            val start = devices.firstOrNull { it.role == "start" } ?: return emptyList()
            val startPos = positions[start.id] ?: return emptyList()
            val end = devices.firstOrNull { it.role == "end" } ?: return emptyList()
            val endPos = positions[end.id] ?: return emptyList()
            val middles = devices.filter { it.role == "middle" }
                .mapNotNull { positions[it.id] }
            // Example: start, two middles (one missing position), end gives three points.
            return listOf(startPos)
                .plus(middles)
                .plus(endPos)
                .map { LatLng(it.latitude, it.longitude) }
        }
}
