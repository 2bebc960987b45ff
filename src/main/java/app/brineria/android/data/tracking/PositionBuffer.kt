package app.brineria.android.data.tracking

/**
 * Backlog of fixes whose post failed, oldest first. It holds at most [MAX_ENTRIES] (the oldest
 * give way) and drops entries older than [MAX_AGE_MS], since the server stamps a position with
 * the time it arrives. Not thread-safe: TrackingService only uses it under its send lock.
 */
class PositionBuffer {
    data class Entry(val latitude: Double, val longitude: Double, val timeMs: Long)

    private val entries = ArrayDeque<Entry>()

    fun add(entry: Entry, nowMs: Long) {
        dropExpired(nowMs)
        if (entries.size >= MAX_ENTRIES) entries.removeFirst()
        entries.addLast(entry)
    }

    /** Removes and returns the oldest entry that is not expired, or null when none is left. */
    fun poll(nowMs: Long): Entry? {
        dropExpired(nowMs)
        return entries.removeFirstOrNull()
    }

    /** Puts an entry taken by [poll] back at the front, so the order is kept. */
    fun requeueFirst(entry: Entry) {
        entries.addFirst(entry)
    }

    private fun dropExpired(nowMs: Long) {
        while (entries.firstOrNull()?.let { nowMs - it.timeMs > MAX_AGE_MS } == true) entries.removeFirst()
    }

    companion object {
        const val MAX_ENTRIES = 500
        const val MAX_AGE_MS = 10 * 60_000L
    }
}
