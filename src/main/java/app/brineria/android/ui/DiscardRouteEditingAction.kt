/*
 * Wraps AdminViewModel.discardRouteEditing as a () -> Unit callback, forwarding each call
 * unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class DiscardRouteEditingAction(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.discardRouteEditing()
    }
}
