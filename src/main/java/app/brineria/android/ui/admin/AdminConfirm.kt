/*
 * Names the destructive admin action awaiting confirmation: one device, or the route.
 */
package app.brineria.android.ui.admin

/** Open destructive-action confirmation. */
sealed interface AdminConfirm {
    data class DeleteDevice(val deviceId: String) : AdminConfirm
    data object DeleteRoute : AdminConfirm
}
