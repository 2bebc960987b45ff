/*
 * Exposes the join view model's device name handler as a (String) -> Unit callback.
 */
package app.brineria.android.ui

import app.brineria.android.ui.join.JoinViewModel

internal class DeviceNameChange(
    private val viewModel: JoinViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onDeviceNameChange(value)
    }
}
