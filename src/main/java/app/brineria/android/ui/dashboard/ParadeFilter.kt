package app.brineria.android.ui.dashboard

import app.brineria.android.data.model.ParadeListEvent
import app.brineria.android.data.model.ParadeListItem
import java.text.Collator
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.Locale

/** Pure filtering/sorting logic for the dashboard list. */
object ParadeFilter {

    /** Parses an API datetime into epoch millis, tolerating offset and naive (UTC) forms. */
    fun parseIsoMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                // A datetime without an offset, e.g. "2024-02-11T14:00", is read as UTC, not local
                // time, so it names the same instant on every device.
                LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }

    /** The calendar year an event starts in, or null if the date can't be parsed. */
    fun eventYear(event: ParadeListEvent, zone: ZoneId = ZoneId.systemDefault()): Int? =
        parseIsoMillis(event.startTime)?.let { Instant.ofEpochMilli(it).atZone(zone).year }

    /** The soonest upcoming event, else the most recent one. */
    fun currentEvent(events: List<ParadeListEvent>, nowMillis: Long): ParadeListEvent? {
        val dated = events.mapNotNull { e -> parseIsoMillis(e.startTime)?.let { it to e } }
        // An event starting exactly at nowMillis counts as upcoming, the same as in sortKey and
        // the status filter.
        val upcoming = dated.filter { it.first >= nowMillis }.minByOrNull { it.first }
        // With no start at or after now, the latest past event is used; this is null only when no
        // event start parses.
        return upcoming?.second ?: dated.maxByOrNull { it.first }?.second
    }

    /** Distinct organizers across the given parades, German-collated. */
    fun veranstalterOptions(parades: List<ParadeListItem>): List<String> =
        parades.flatMap { it.events }
            .map { it.veranstalter }
            .distinct()
            .sortedWith(Collator.getInstance(Locale.GERMAN))

    /** Distinct event years across the given parades, newest first. */
    fun yearOptions(parades: List<ParadeListItem>): List<Int> =
        parades.flatMap { it.events }
            .mapNotNull { eventYear(it) }
            .distinct()
            .sortedDescending()

    /** Filters then orders parades for the dashboard list. */
    fun visibleParades(
        parades: List<ParadeListItem>,
        filters: DashboardFilters,
        nowMillis: Long,
    ): List<ParadeListItem> {
        // The search text and the name are both lowercased, so the match ignores case; an
        // all-blank search matches every parade.
        val query = filters.search.trim().lowercase()
        return parades
            .filter { parade ->
                if (query.isNotEmpty() && !parade.name.lowercase().contains(query)) return@filter false
                // A parade passes if any one of its events has the chosen organizer, not only its
                // current event.
                if (filters.veranstalter != null &&
                    parade.events.none { it.veranstalter == filters.veranstalter }
                ) return@filter false
                if (filters.year != null &&
                    parade.events.none { eventYear(it) == filters.year }
                ) return@filter false
                if (filters.status != StatusFilter.ALLE) {
                    // A parade with no parseable event start can match neither ANSTEHEND nor
                    // VERGANGEN, so any status filter other than ALLE hides it.
                    val current = currentEvent(parade.events, nowMillis) ?: return@filter false
                    val millis = parseIsoMillis(current.startTime) ?: return@filter false
                    val isUpcoming = millis >= nowMillis
                    if (filters.status == StatusFilter.ANSTEHEND && !isUpcoming) return@filter false
                    if (filters.status == StatusFilter.VERGANGEN && isUpcoming) return@filter false
                }
                true
            }
            .sortedWith(compareBy({ sortKey(it, nowMillis).first }, { sortKey(it, nowMillis).second }))
    }

    /** Sort key: group 0 = upcoming (soonest first), 1 = past (most recent first), 2 = undated (newest created first). */
    private fun sortKey(parade: ParadeListItem, nowMillis: Long): Pair<Int, Long> {
        val current = currentEvent(parade.events, nowMillis)
        val millis = current?.let { parseIsoMillis(it.startTime) }
        return when {
            // Undated parades have no event time, so they fall back to creation time, negated so
            // the newest sorts first; a missing createdAt counts as 0 and sorts after every dated
            // creation.
            millis == null -> 2 to -(parseIsoMillis(parade.createdAt) ?: 0L)
            millis >= nowMillis -> 0 to millis
            else -> 1 to -millis
        }
    }
}
