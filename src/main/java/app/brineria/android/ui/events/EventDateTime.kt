package app.brineria.android.ui.events

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.GERMAN keeps the pattern output stable whatever the device locale.
 */
private val EventDateTimeFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMAN)

/**
 * Parses a parade date — accepts with/without offset, returns null for
 * invalid input. Shared basis for [formatEventDateTime], [eventYear]
 * and [plusOneYearIso].
 */
internal fun parseEventInstant(iso: String): Instant? = try {
    // An offset form like "2025-06-01T14:00+02:00" is tried first, then Instant.parse takes the
    // plain UTC "Z" form.
    OffsetDateTime.parse(iso).toInstant()
} catch (_: Exception) {
    try {
        Instant.parse(iso)
    } catch (_: Exception) {
        null
    }
}

/** Parade ISO date → "dd.MM.yyyy, HH:mm Uhr" (null or unparsable → "—"). */
fun formatEventDateTime(
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    if (iso == null) return "—"
    val instant = parseEventInstant(iso) ?: return "—"
    return "${instant.atZone(zone).format(EventDateTimeFormat)} Uhr"
}

/** ISO date → year number ("2025"), unparsable → empty string. */
fun eventYear(
    iso: String,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val instant = parseEventInstant(iso)
        ?: return ""
    return instant.atZone(zone).year.toString()
}

/** Adds 1 year to a parade ISO date — null on missing or unparsable dates. */
internal fun plusOneYearIso(
    iso: String?,
    zone: ZoneId = ZoneId.systemDefault(),
): String? {
    if (iso == null) return null
    // The year is added in the given zone, so 29 Feb 2024 becomes 28 Feb 2025; the result is
    // always a UTC instant string.
    return iso
        .let { parseEventInstant(it) }
        ?.let { it.atZone(zone).plusYears(1).toInstant().toString() }
}
