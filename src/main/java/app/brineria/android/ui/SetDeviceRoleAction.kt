/*
 * Wraps AdminViewModel.setDeviceRole as a two-string callback, passing device id first and the
 * role string second.
 */
package app.brineria.android.ui

import app.brineria.android.ui.admin.AdminViewModel

internal class SetDeviceRoleAction(
    private val viewModel: AdminViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        deviceId: String,
        role: String,
    ) {
        viewModel.setDeviceRole(deviceId, role)
    }
}
