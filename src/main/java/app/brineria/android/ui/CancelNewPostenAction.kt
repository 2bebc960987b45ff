/*
 * Wraps AdminViewModel.cancelNewPosten as a () -> Unit callback, forwarding each call unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class CancelNewPostenAction(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelNewPosten()
    }
}
