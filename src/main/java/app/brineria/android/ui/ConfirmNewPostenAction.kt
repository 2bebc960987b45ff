/*
 * Wraps AdminViewModel.confirmNewPosten as a two-string callback, passing name then description in
 * that order.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class ConfirmNewPostenAction(
    private val viewModel: AdminViewModel,
) : (String, String) -> Unit {
    override fun invoke(name: String, description: String) {
        viewModel.confirmNewPosten(name, description)
    }
}
