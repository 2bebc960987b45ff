/*
 * Exposes the join view model's invite code handler as a (String) -> Unit callback.
 */
package app.brineria.android.ui

import app.brineria.android.ui.join.JoinViewModel

internal class InviteCodeChange(
    private val viewModel: JoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onInviteCodeChange(value)
    }
}
