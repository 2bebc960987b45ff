/*
 * Wraps AdminViewModel.renameDevice as a two-string callback, passing device id first and the new
 * name second.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class RenameDeviceAction(
    private val viewModel: AdminViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        deviceId: String,
        name: String,
    ) {
        viewModel.renameDevice(deviceId, name)
    }
}
