package app.brineria.android.data.api

import app.brineria.android.data.model.LivePosition

/**
 * Filterschicht über den Live-Updates: hält pro Geräte-Id den zuletzt angenommenen
 * Zeitstempel und verwirft Positionen, die älter sind. Wird ein Gerät gelöscht,
 * wird sein Eintrag vergessen.
 */
internal class PositionGate {
    /**
     * Timestamps are compared as plain strings, so ordering is only correct if every timestamp
     * uses the same fixed-width, lexically sortable format.
     */
    private val lastSeen = HashMap<String, String>()

    /** true, wenn die Position an die UI darf (neu, oder ≥ der zuletzt angenommenen). */
    fun accept(position: LivePosition): Boolean {
        synchronized(lastSeen) {
            val seen = lastSeen[position.deviceId]
            // Equal timestamps pass, so a repeated position is delivered again; only strictly
            // older ones are dropped.
            if (seen != null && seen.compareTo(position.timestamp) > 0) return false
            lastSeen[position.deviceId] = position.timestamp
            return true
        }
    }

    fun forget(deviceId: String) {
        synchronized(lastSeen) { lastSeen.remove(deviceId) }
    }

    /** Schleust ein Live-Update durch; veraltete Positionen werden verworfen (null bzw. herausgefiltert). */
    fun filter(update: LiveUpdate): LiveUpdate? = when (update) {
        is LiveUpdate.Position ->
            if (accept(update.position)) update else null
        is LiveUpdate.PositionsSnapshot -> update.copy(
            positions = update.positions.filter(::accept),
        )
        is LiveUpdate.DeviceChange -> {
            // Only deletes clear the entry; otherwise a re-created device with the same id would
            // have its fresh positions rejected as older.
            if (update.type == "delete") forget(update.device.id)
            update
        }
        is LiveUpdate.DevicesSnapshot -> update
    }
}
