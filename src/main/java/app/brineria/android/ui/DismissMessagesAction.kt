/*
 * Wraps AdminViewModel.dismissMessages as a () -> Unit callback, forwarding each call unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class DismissMessagesAction(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMessages()
    }
}
