/*
 * Wraps AdminViewModel.deletePosten as a one-string callback taking the posten id, forwarded
 * unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class DeletePostenAction(
    private val viewModel: AdminViewModel,
) : (String) -> Unit {
    override fun invoke(postenId: String) {
        viewModel.deletePosten(postenId)
    }
}
