package app.brineria.android.data.api

import app.brineria.android.data.model.Device
import app.brineria.android.data.model.LivePosition

/**
 * An incremental live update for positions and devices.
 */
sealed class LiveUpdate {
    /** A single position update for one device. */
    data class Position(val position: LivePosition) : LiveUpdate()

    /** A snapshot of the latest positions. */
    data class PositionsSnapshot(val positions: List<LivePosition>) : LiveUpdate()

    /** A change of the given type to a single device. */
    data class DeviceChange(val type: String, val device: Device) : LiveUpdate()

    /** A snapshot of the current device list. */
    data class DevicesSnapshot(val devices: List<Device>) : LiveUpdate()
}
