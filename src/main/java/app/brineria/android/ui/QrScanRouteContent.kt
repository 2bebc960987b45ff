/*
 * Shows the QR scanner and, once a code is read, navigates to the join route carrying that code.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import app.brineria.android.ui.join.QrScanScreen

@Composable
fun QrScanRouteContent(
    navController: NavHostController,
) {
    QrScanScreen(
        onCodeScanned = { code ->
            navController.navigate(Routes.join(code)) {
                // Removing the qr-scan entry itself means going back from join skips the
                // scanner. launchSingleTop avoids stacking a second join entry when one is
                // already on top.
                popUpTo(Routes.QR_SCAN) { inclusive = true }
                launchSingleTop = true
            }
        },
        onBack = { navController.popBackStack() },
    )
}
