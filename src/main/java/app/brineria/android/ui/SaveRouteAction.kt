/*
 * Wraps AdminViewModel.saveRoute as a () -> Unit callback, forwarding each call unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class SaveRouteAction(
    private val viewModel: AdminViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveRoute()
    }
}
