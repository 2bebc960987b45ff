/*
 * Holds one immutable snapshot of the dashboard screen: login details, parade lists, filter
 * options and current filters, plus loading, creating and error status.
 */
package app.brineria.android.ui.dashboard

import app.brineria.android.data.model.ParadeListItem

/**
 * Every field has a default, so DashboardUiState() is a logged-out, idle state with empty lists,
 * no active parade and no error.
 */
data class DashboardUiState(
    val isLoggedIn: Boolean = false,
    val email: String? = null,
    val activeParadeId: String? = null,
    val parades: List<ParadeListItem> = emptyList(),
    val visibleParades: List<ParadeListItem> = emptyList(),
    val veranstalterOptions: List<String> = emptyList(),
    val yearOptions: List<Int> = emptyList(),
    val filters: DashboardFilters = DashboardFilters(),
    val isLoading: Boolean = false,
    val isCreating: Boolean = false,
    val error: String? = null,
)
