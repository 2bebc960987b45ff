/*
 * Shows the stored permission-denied text in the snackbar host; because showSnackbar suspends,
 * invoke must be called from a coroutine.
 */
package app.brineria.android.ui.parade

import androidx.compose.material3.SnackbarHostState

internal class TrackingPermissionSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val permissionDeniedText: String,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(permissionDeniedText)
    }
}
