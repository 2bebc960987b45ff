/*
 * Exposes the join view model's role handler as a callback taking the chosen JoinRole.
 */
package app.brineria.android.ui

import app.brineria.android.ui.join.JoinRole
import app.brineria.android.ui.join.JoinViewModel

internal class RoleChange(
    private val viewModel: JoinViewModel,
) : (JoinRole) -> Unit {
    override fun invoke(value: JoinRole) {
        viewModel.onRoleChange(value)
    }
}
