/*
 * Checks ParadeFilter against a fixed clock and seven parades: some with dated events, two undated
 * ones with only a creation time, one start time with an offset and one without any.
 * visibleParades both sorts and narrows the list. veranstalterOptions and yearOptions build the
 * dashboard's choice lists from the same data. Each case is a DashboardFilters value compared with
 * the expected names in order.
 */
package app.brineria.android.ui.dashboard

import app.brineria.android.data.model.ParadeListEvent
import app.brineria.android.data.model.ParadeListItem
import org.junit.Assert.assertEquals
import org.junit.Test

class ParadeFilterTest {
    private fun parade(name: String, createdAt: String? = null, vararg events: Pair<String, String>) =
        ParadeListItem(id = name, name = name, createdAt = createdAt, events = events.map { ParadeListEvent(it.first, it.second) })

    /**
     * now is parsed by the parser under test, so setup fails with a null-pointer error if that
     * string stops parsing.
     */
    private val now = ParadeFilter.parseIsoMillis("2025-06-01T12:00:00Z")!!
    private val parades = listOf(
        parade("Damals", null, "Bürgerwehr" to "2023-05-01T10:00:00Z"),
        parade("Ohne Termin alt", "2024-01-02T00:00:00Z"),
        parade("Später", null, "Zunft" to "2026-07-01T10:00:00"),
        parade("Neulich", null, "Ärztechor" to "2025-05-01T10:00:00+02:00"),
        parade("Jetzt", null, "Zunft" to "2025-06-01T12:00:00Z"),
        parade("Ohne Termin neu", "2025-01-02T00:00:00Z"),
        parade("Bald", null, "Zunft" to "2025-06-10T10:00:00Z", "Bürgerwehr" to "2024-06-10T10:00:00Z"),
    )

    private fun visible(filters: DashboardFilters) = ParadeFilter.visibleParades(parades, filters, now).map { it.name }

    @Test
    fun upcomingSoonestFirstThenPastNewestFirstThenUndatedNewestCreatedFirst() {
        // Jetzt has an event exactly at now and still counts as upcoming. Neulich's event at
        // 10:00+02:00 on 1 May is past.
        assertEquals(
            listOf("Jetzt", "Bald", "Später", "Neulich", "Damals", "Ohne Termin neu", "Ohne Termin alt"),
            visible(DashboardFilters()),
        )
        assertEquals(listOf("Ärztechor", "Bürgerwehr", "Zunft"), ParadeFilter.veranstalterOptions(parades))
        assertEquals(listOf(2026, 2025, 2024, 2023), ParadeFilter.yearOptions(parades))
    }

    @Test
    fun statusYearOrganiserAndSearchNarrowTheList() {
        assertEquals(listOf("Jetzt", "Bald", "Später"), visible(DashboardFilters(status = StatusFilter.ANSTEHEND)))
        assertEquals(listOf("Neulich", "Damals"), visible(DashboardFilters(status = StatusFilter.VERGANGEN)))
        // Ohne Termin alt was created in 2024 but is not listed, so the year is taken from events,
        // not from createdAt. Bald qualifies through its second event.
        assertEquals(listOf("Bald"), visible(DashboardFilters(year = 2024)))
        assertEquals(listOf("Bald", "Damals"), visible(DashboardFilters(veranstalter = "Bürgerwehr")))
        // Bald has a past Bürgerwehr event, but its upcoming Zunft event keeps it out of the past
        // list. Status therefore goes by the parade, not by the matching event.
        assertEquals(listOf("Damals"), visible(DashboardFilters(veranstalter = "Bürgerwehr", status = StatusFilter.VERGANGEN)))
        // The search term is trimmed and matched without regard to case.
        assertEquals(listOf("Ohne Termin neu", "Ohne Termin alt"), visible(DashboardFilters(search = "  oHNE ")))
    }
}
