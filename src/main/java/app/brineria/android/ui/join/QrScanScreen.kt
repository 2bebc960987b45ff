/*
 * Shows a screen that asks for the camera permission when it is not yet granted and, once allowed,
 * shows a live back-camera preview whose frames go to QrCodeAnalyzer together with onCodeScanned.
 * A nullable Boolean holds the permission answer and picks between preview, denied text and an
 * empty area. CameraPreview creates the PreviewView once, then asynchronously gets the camera
 * provider and binds preview and analysis to the lifecycle owner read during composition. The back
 * button below the content calls onBack in every permission state.
 */
package app.brineria.android.ui.join

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning

import app.brineria.android.R
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.paper

/**
 * QR-Scanner für Einladungen: fragt die Kamera-Genehmigung an, zeigt die Kameravorschau und meldet
 * den ersten erkannten Beitrittscode über [onCodeScanned].
 */
@Composable
fun QrScanScreen(
    onCodeScanned: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // null until the user has answered the permission request; an earlier grant counts at once.
    var cameraAllowed by remember {
        // takeIf turns a missing grant into null rather than false, so it counts as unanswered and
        // triggers the request below instead of showing the denied text.
        mutableStateOf(
            true.takeIf {
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            },
        )
    }
    // The Boolean result is stored directly; a denial gives false, and nothing here asks again
    // while this remembered state lives.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        cameraAllowed = it
    }
    // Keyed on Unit, this runs once when the screen enters composition, so recompositions never
    // relaunch the permission dialog.
    LaunchedEffect(Unit) {
        if (cameraAllowed == null) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    Scaffold(containerColor = paper) { innerPadding ->
        Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            HazardStripeBar()
            Column(modifier = Modifier.weight(1f).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.qr_scan_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                when (cameraAllowed) {
                    true -> {
                        Text(stringResource(R.string.qr_scan_hint))
                        // weight(1f) gives the preview all the height left between the hint and
                        // the back button.
                        CameraPreview(onCodeScanned, Modifier.weight(1f).fillMaxWidth())
                    }
                    false -> Text(stringResource(R.string.qr_scan_permission_denied))
                    // While the dialog is still open, nothing is shown between the title and the
                    // back button.
                    null -> Unit
                }
                PillButton(text = stringResource(R.string.qr_scan_back), onClick = onBack)
            }
        }
    }
}

/**
 * Camera preview plus an ImageAnalysis running [QrCodeAnalyzer], bound to the current lifecycle,
 * so the camera closes when this screen's back stack entry goes away.
 */
@Composable
private fun CameraPreview(onCodeScanned: (String) -> Unit, modifier: Modifier) {
    // Read during composition because the listener below runs later, outside composition, and
    // needs this owner to bind the camera.
    val lifecycleOwner = LocalLifecycleOwner.current
    AndroidView(
        modifier = modifier,
        factory = { context ->
            val previewView = PreviewView(context)
            val mainExecutor = ContextCompat.getMainExecutor(context)
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                // This listener runs on the main executor once the provider future completes; the
                // factory has already returned previewView, so the view stays empty until binding
                // finishes.
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                // The analyzer only hands frames to the scanner, whose results arrive on the main
                // thread anyway.
                val analysis = ImageAnalysis.Builder().build()
                analysis.setAnalyzer(mainExecutor, QrCodeAnalyzer(BarcodeScanning.getClient(), onCodeScanned))
                // get does not block here, since the listener only runs after the future has
                // completed.
                val provider = providerFuture.get()
                // The provider is shared across the process, so earlier use cases are cleared
                // before binding to avoid conflicts with a previous binding.
                provider.unbindAll()
                // Preview and analysis are bound together so both use the same back camera
                // session.
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }, mainExecutor)
            previewView
        },
    )
}
