/*
 * Wraps AdminViewModel.updatePosten as a three-string callback; the arguments are posten id, name
 * and nickname, passed in that order.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class UpdatePostenAction(
    private val viewModel: AdminViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(
        postenId: String,
        name: String,
        nickname: String,
    ) {
        viewModel.updatePosten(postenId, name, nickname)
    }
}
