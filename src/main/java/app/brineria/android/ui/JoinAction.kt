/*
 * Exposes the join view model's join call as a no-argument function value.
 */
package app.brineria.android.ui

import app.brineria.android.ui.join.JoinViewModel

internal class JoinAction(
    private val viewModel: JoinViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.join()
    }
}
