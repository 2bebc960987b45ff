/*
 * Wraps AdminViewModel.saveAssignments as a callback taking a parade id and slot ids, forwarding
 * the list with its order kept.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class SaveAssignmentsAction(
    private val viewModel: AdminViewModel,
) : (String, List<String>) -> Unit {
    override fun invoke(
        paradeId: String,
        orderedSlotIds: List<String>,
    ) {
        viewModel.saveAssignments(paradeId, orderedSlotIds)
    }
}
