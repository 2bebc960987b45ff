/*
 * Wraps AdminViewModel.updatePosten as a three-string callback; the arguments are posten id, name
 * and description, passed in that order.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class UpdatePostenAction(
    private val viewModel: AdminViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(
        postenId: String,
        name: String,
        description: String,
    ) {
        viewModel.updatePosten(postenId, name, description)
    }
}
