/*
 * Wraps AdminViewModel.saveAssignments as a callback taking a device id and Posten ids, forwarding
 * the list with its order kept.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class SaveAssignmentsAction(
    private val viewModel: AdminViewModel,
) : (String, List<String>) -> Unit {
    override fun invoke(
        deviceId: String,
        positionIds: List<String>,
    ) {
        viewModel.saveAssignments(deviceId, positionIds)
    }
}
