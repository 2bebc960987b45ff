package app.brineria.android.ui.parade

import app.brineria.android.data.api.LiveUpdate
import app.brineria.android.data.model.LivePosition
import java.time.Instant
import java.time.OffsetDateTime

private val RolePriority = mapOf("start" to 1, "middle" to 2, "end" to 3, "participant" to 4, "creator" to 5)

/**
 * Pure fold of a live-update frame into the screen state. Exposed so the merge contract is
 * unit-testable without standing up the ViewModel/coroutine machinery.
 */
fun applyLiveUpdate(state: ParadeUiState, update: LiveUpdate): ParadeUiState = when (update) {
    is LiveUpdate.PositionsSnapshot -> state.copy(positions = withNewer(state.positions, update.positions))
    is LiveUpdate.Position -> state.copy(positions = withNewer(state.positions, listOf(update.position)))
    is LiveUpdate.DevicesSnapshot -> state.copy(devices = update.devices)
    is LiveUpdate.DeviceChange -> {
        // A delete also drops that device's position below, so no marker outlives its device.
        val devices = if (update.type == "delete") {
            state.devices.filter { it.id != update.device.id }
        } else if (state.devices.any { it.id == update.device.id }) {
            state.devices.map { if (it.id == update.device.id) update.device else it }
        } else {
            // An unknown id is appended at the end, so this branch works as an upsert.
            state.devices + update.device
        }
        state.copy(
            devices = devices,
            positions = if (update.type == "delete") state.positions - update.device.id else state.positions,
        )
    }
}

/** Merge `incoming` into `current` per device; an incoming fix only loses to a strictly newer existing one. */
private fun withNewer(current: Map<String, LivePosition>, incoming: List<LivePosition>): Map<String, LivePosition> {
    // Returns the same map instance, so an empty frame leaves positions unchanged.
    if (incoming.isEmpty()) return current
    val merged = current.toMutableMap()
    for (p in incoming) {
        val existing = merged[p.deviceId]
        // Ties go to the incoming fix (>=), so a resent fix with an equal timestamp still replaces
        // the stored one.
        if (existing == null || p.timestamp >= existing.timestamp) merged[p.deviceId] = p
    }
    return merged
}

/** German relative age of a position timestamp ("gerade eben" / "vor X Min|Std|Tag(en)"); null if unparseable. */
fun formatRelativeTime(timestampIso: String, nowMillis: Long): String? {
    val then = parseTimestamp(timestampIso)?.toEpochMilli() ?: return null
    // Clamped at zero so a timestamp ahead of the local clock reads as "gerade eben" instead of a
    // negative age.
    val seconds = ((nowMillis - then) / 1000).coerceAtLeast(0)
    return when {
        seconds < 60 -> "gerade eben"
        seconds < 3600 -> "vor ${seconds / 60} Min"
        seconds < 86_400 -> "vor ${seconds / 3600} Std"
        else -> {
            // Integer division rounds down: 90,000 s gives 1 day ("vor 1 Tag"), 172,800 s gives
            // "vor 2 Tagen".
            val days = seconds / 86_400
            if (days == 1L) "vor 1 Tag" else "vor $days Tagen"
        }
    }
}

/**
 * Tries a string with an explicit offset first, then a plain UTC instant; anything else yields
 * null.
 */
private fun parseTimestamp(iso: String): Instant? = try {
    OffsetDateTime.parse(iso).toInstant()
} catch (e: Exception) {
    try { Instant.parse(iso) } catch (e2: Exception) { null }
}
