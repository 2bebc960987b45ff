/*
 * Wraps AdminViewModel.deleteDevice as a one-string callback taking the device id, forwarded
 * unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class DeleteDeviceAction(
    private val viewModel: AdminViewModel,
) : (String) -> Unit {
    override fun invoke(deviceId: String) {
        viewModel.deleteDevice(deviceId)
    }
}
