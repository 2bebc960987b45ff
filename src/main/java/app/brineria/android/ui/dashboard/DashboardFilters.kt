/*
 * Immutable dashboard filter criteria whose defaults mean no filtering at all.
 */
package app.brineria.android.ui.dashboard

data class DashboardFilters(
    val search: String = "",
    val status: StatusFilter = StatusFilter.ALLE,
    val year: Int? = null,
    val veranstalter: String? = null,
) {
    /**
     * Whitespace-only search counts as inactive, while any status, year or veranstalter selection
     * activates filtering.
     */
    val isActive: Boolean
        get() = search.isNotBlank() || status != StatusFilter.ALLE || year != null || veranstalter != null
}
