/*
 * Passes an initial code into the join view model's setCode from a coroutine.
 */
package app.brineria.android.ui

import app.brineria.android.ui.join.JoinViewModel

suspend fun setInitialCode(
    viewModel: JoinViewModel,
    initialCode: String,
) {
    viewModel.setCode(initialCode)
}
