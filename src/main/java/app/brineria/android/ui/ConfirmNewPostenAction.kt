/*
 * Wraps AdminViewModel.confirmNewPosten as a two-string callback, passing name then nickname in
 * that order.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class ConfirmNewPostenAction(
    private val viewModel: AdminViewModel,
) : (String, String) -> Unit {
    override fun invoke(name: String, nickname: String) {
        viewModel.confirmNewPosten(name, nickname)
    }
}
