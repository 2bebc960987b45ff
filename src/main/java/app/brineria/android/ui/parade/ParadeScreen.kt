/*
 * Draws the parade screen and its helpers: a header with an action menu, a participants card, an
 * invite card with a QR code, and a confirmation dialog. It also turns parade state into map
 * markers and shares invites. ParadeScreen owns the screen's local state: the recenter tick, the
 * pending confirmation, the snackbar host and the location permission launcher. It passes these to
 * ParadeScreenContent and sends every user action out through its callbacks. The snackbar shows
 * errors from ParadeUiState and tells the caller once each one has been shown. A confirmed delete
 * or leave runs only after the dialog's confirm button.
 */
package app.brineria.android.ui.parade

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.brineria.android.R
import app.brineria.android.data.model.Device
import app.brineria.android.ui.components.AppBadge
import app.brineria.android.ui.components.AppCard
import app.brineria.android.ui.components.ErrorSnackbarHost
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.map.DeviceMarker
import app.brineria.android.ui.map.WaypointMarker
import app.brineria.android.ui.map.markerColorForRole
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.ordnerPositionOrange
import app.brineria.android.ui.theme.paper
import app.brineria.android.ui.theme.routeWaypointGreen
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.statusRed
import app.brineria.android.ui.theme.white
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlinx.coroutines.launch

/**
 * The invite code is appended to this prefix to form the join link. InviteCard encodes that link
 * into the QR code and shareInvite puts it into the share text, so both always carry the same
 * link.
 */
private const val JOIN_URL_BASE = "https://parade.example/join/"

/**
 * Umzugs-Schirm mit Kopfzeile, Inhalt, Snackbar und Bestätigungsdialog.
 * Reine Präsentation; alle Aktionen gehen an die übergebenen Callbacks.
 */
@Composable
fun ParadeScreen(
    state: ParadeUiState,
    onBack: () -> Unit,
    onToggleTracking: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenEvents: () -> Unit,
    onDeleteParade: () -> Unit,
    onLeaveParade: () -> Unit,
    onErrorDismissed: () -> Unit,
) {
    // The context is read during composition and handed to ParadeScreenContent, because code
    // outside composition cannot read LocalContext.
    val context = LocalContext.current

    // Both the recenter tick and the pending confirmation use remember, not rememberSaveable, so
    // they reset to zero and no dialog after a configuration change.
    val recenterTick = remember { mutableIntStateOf(0) }
    // Bestätigungsdialoge vor destruktiven Aktionen (Löschen / Verlassen).
    val confirmActionState = remember { mutableStateOf<ConfirmAction?>(null) }
    // The delegate reads and writes the same holder that is passed to ParadeScreenContent as
    // confirmActionState. A value set there opens the dialog below, and setting it back to null
    // closes the dialog.
    var confirmAction by confirmActionState
    // Remembered so the same host lives across recompositions. The error effect and the permission
    // callback both post to it, and the Scaffold shows it.
    val snackbarHostState = remember { SnackbarHostState() }
    // The permission callback is not a suspend context, so it needs this scope to start
    // showSnackbar. The scope is cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    // Resolved here, during composition, because stringResource cannot be called inside the
    // launcher callback.
    val permissionDeniedText = stringResource(R.string.parade_permission_denied)

    // Laufzeit-Genehmigungen für GPS-Tracking; bei Erfolg wird das Tracking umgeschaltet.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val granted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            results[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either location permission is enough: granting only coarse still toggles tracking. The
        // notification permission that trackingPermissions may request is ignored. A key missing
        // from the results map gives null, which counts as denied.
        if (granted) {
            onToggleTracking()
        } else {
            // Berechtigung verweigert → Hinweis im Snackbar.
            scope.launch { TrackingPermissionSnackbar(snackbarHostState, permissionDeniedText)() }
        }
    }

    // Fehlermeldungen im Snackbar zeigen und danach quittieren.
    val error = state.error
    if (error != null) {
        // The effect is keyed on the message text. If a different error arrives while one is
        // showing, the running effect is cancelled before onErrorDismissed, and the new message is
        // shown. The acknowledgement runs only after showSnackbar returns, once the snackbar is
        // dismissed or times out.
        LaunchedEffect(error) {
            snackbarHostState.showSnackbar(error)
            onErrorDismissed()
        }
    }

    // The padding from the Scaffold is passed on to the content, so it does not draw under the
    // snackbar host area the Scaffold reserves.
    Scaffold(
        snackbarHost = { ErrorSnackbarHost(hostState = snackbarHostState) },
        containerColor = paper,
    ) { padding ->
        ParadeScreenContent(
            state = state,
            onBack = onBack,
            context = context,
            onOpenAdmin = onOpenAdmin,
            onOpenEvents = onOpenEvents,
            confirmAction = confirmActionState,
            recenterTick = recenterTick,
            onToggleTracking = onToggleTracking,
            trackingPermissionLauncher = permissionLauncher,
        )(padding)
    }

    // Bestätigungsdialog für destruktive Aktionen (Löschen / Verlassen).
    confirmAction?.let { action ->
        ConfirmDialog(
            action = action,
            onConfirm = {
                confirmAction = null
                when (action) {
                    // The pending action is cleared before the callback runs, so the dialog closes
                    // even if the callback fails or leaves the screen.
                    ConfirmAction.DELETE -> onDeleteParade()
                    ConfirmAction.LEAVE -> onLeaveParade()
                }
            },
            onDismiss = { confirmAction = null },
        )
    }
}

/** Kopfzeile (Zurück, Name, Badges) mit Aktionsmenü. */
@Composable
internal fun ParadeHeader(
    state: ParadeUiState,
    onBack: () -> Unit,
    onInvite: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenEvents: () -> Unit,
    onDeleteParade: () -> Unit,
    onLeaveParade: () -> Unit,
) {
    // The row is laid out as back button, title column and menu. The title column takes the
    // remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(white)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        // weight(1f) lets the name shrink and ellipsize to one line instead of pushing the menu
        // off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = state.paradeName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The invite badge is shown only when the state has an invite code. A null code
                // shows no badge.
                state.inviteCode?.let { InviteCodeBadge(it) }
                // Pill colors here are fixed ARGB values, not theme colors.
                if (state.isTracking) {
                    StatusPill(
                        text = stringResource(R.string.parade_gps_active),
                        background = Color(0xFFDCFCE7),
                        contentColor = Color(0xFF166534),
                    )
                }
                // The GPS pill and the observer pill are independent, so both can show side by
                // side.
                if (state.isObserver) {
                    StatusPill(
                        text = stringResource(R.string.parade_observer_badge),
                        background = Color(0xFFF3F4F6),
                        contentColor = Color(0xFF4B5563),
                    )
                }
            }
        }
        // The menu sits inside the header, so its dropdown anchors to the header's end.
        ParadeMenu(
            state = state,
            onInvite = onInvite,
            onOpenAdmin = onOpenAdmin,
            onOpenEvents = onOpenEvents,
            onDeleteParade = onDeleteParade,
            onLeaveParade = onLeaveParade,
        )
    }
}

/** ⋮-Menü: Einladen (falls ein Code vorhanden ist), Verwaltung für Admins, Löschen bzw. Verlassen. */
@Composable
private fun ParadeMenu(
    state: ParadeUiState,
    onInvite: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenEvents: () -> Unit,
    onDeleteParade: () -> Unit,
    onLeaveParade: () -> Unit,
) {
    // Open state is local to the menu and is plain remember, so a configuration change closes it.
    var menuOpen by remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu to the icon button's position.
    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.parade_menu))
        }
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            containerColor = white,
        ) {
            // Inviting is offered only when a code exists. This matches the badge condition in the
            // header.
            if (state.inviteCode != null) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.parade_menu_invite)) },
                    onClick = { menuOpen = false; onInvite() },
                )
            }
            // Verwaltungsaktionen nur für Admins.
            if (state.isAdmin) {
                // The first three admin entries all open the same admin callback. Only the
                // events entry goes to onOpenEvents.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.parade_menu_route)) },
                    onClick = { menuOpen = false; onOpenAdmin() },
                )
                // This entry uses a different label from its neighbours but fires the same
                // onOpenAdmin callback.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.parade_menu_devices)) },
                    onClick = { menuOpen = false; onOpenAdmin() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.parade_menu_posten)) },
                    onClick = { menuOpen = false; onOpenAdmin() },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.parade_events_button)) },
                    onClick = { menuOpen = false; onOpenEvents() },
                )
            }
            // The divider and the delete or leave entry are shown for every role. Only the label
            // and the action depend on isAdmin.
            HorizontalDivider(thickness = 1.dp, color = lineGray)
            // Closing the menu happens before the callback in every entry, so the menu is gone
            // whatever the callback does. This entry is disabled while isBusy, which keeps the
            // action from firing a second time during a running request.
            DropdownMenuItem(
                text = {
                    Text(
                        stringResource(
                            // Admin → löschen, sonst verlassen.
                            if (state.isAdmin) R.string.parade_delete
                            else R.string.parade_leave,
                        ),
                        color = statusRed,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                onClick = {
                    menuOpen = false
                    if (state.isAdmin) onDeleteParade() else onLeaveParade()
                },
                enabled = !state.isBusy,
            )
        }
    }
}

/**
 * Shows the invite code in a dark rounded chip with a wide monospace font, so the characters stay
 * easy to read aloud.
 */
@Composable
private fun InviteCodeBadge(code: String) {
    Text(
        text = code,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(darkInk)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = white,
        style = MaterialTheme.typography.labelSmall.copy(
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.5.sp,
        ),
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * RoundedCornerShape(50) means 50 percent of the height, which gives fully round ends whatever the
 * text length.
 */
@Composable
private fun StatusPill(text: String, background: Color, contentColor: Color) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 9.dp, vertical = 2.dp),
        color = contentColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
    )
}

/** Teilnehmerkarte: Liste aller Geräte mit Farbe nach Rolle und Zeit der letzten Position. */
@Composable
internal fun ParticipantsCard(state: ParadeUiState) {
    // The title counts state.devices, while the list below iterates state.sortedDevices.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.parade_participants_title, state.devices.size),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // With no devices, a single placeholder line replaces the list.
        if (state.devices.isEmpty()) {
            Text(
                text = stringResource(R.string.parade_no_participants),
                style = MaterialTheme.typography.bodySmall,
                color = softInk.copy(alpha = 0.7f),
            )
        } else {
            // The divider goes before each row except the first, so n rows get n minus 1 dividers.
            state.sortedDevices.forEachIndexed { index, device ->
                if (index > 0) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                        thickness = 1.dp,
                        color = lineGray,
                    )
                }
                // lastSeen is null when the device has no entry in positions or its position has
                // no timestamp. ParticipantRow then shows the offline text. state.nowMillis is
                // passed in, so the relative time changes only when the state brings a new now
                // value.
                val lastSeen = state.positions[device.id]?.timestamp?.let {
                    formatRelativeTime(it, state.nowMillis)
                }
                // The own-device badge is chosen by comparing ids. If ownDeviceId is null, no row
                // matches.
                ParticipantRow(
                    device = device,
                    lastSeen = lastSeen,
                    isOwnDevice = device.id == state.ownDeviceId,
                )
            }
        }
    }
}

/**
 * Each row shows a role-colored dot, the name with an optional own-device badge, and one status
 * line.
 */
@Composable
private fun ParticipantRow(device: Device, lastSeen: String?, isOwnDevice: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Farbpunkt wie der Marker auf der Karte (gleiche Rolle → gleiche Farbe).
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(markerColorForRole(device.role)),
        )
        // markerColorForRole gives the same color as the device's marker on the map, so the list
        // and the map match.
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only a null name falls back to the unnamed label. A blank name is shown as it
                // is.
                Text(
                    text = device.name ?: stringResource(R.string.parade_device_unnamed),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isOwnDevice) {
                    Spacer(modifier = Modifier.width(6.dp))
                    AppBadge(text = stringResource(R.string.parade_own_device))
                }
            }
            // The line reads role label, a middle dot, then the last-seen text. For example, a
            // device with role "start" and no position shows the start label followed by the
            // offline text.
            val statusText = buildString {
                append(stringResource(roleLabelRes(device.role)))
                append(" · ")
                append(
                    lastSeen?.let { stringResource(R.string.parade_last_seen, it) }
                        ?: stringResource(R.string.parade_offline),
                )
            }
            Text(
                text = statusText,
                style = MaterialTheme.typography.bodySmall,
                color = softInk.copy(alpha = 0.8f),
            )
        }
    }
}

/**
 * Einladungskarte mit QR-Code des Beitritts-Links, dem Einladungscode und einem Teilen-Button.
 */
@Composable
internal fun InviteCard(paradeName: String, inviteCode: String, onShare: () -> Unit) {
    // Built the same way as in shareInvite, so the QR code and the shared text point to the same
    // link.
    val content = "$JOIN_URL_BASE$inviteCode"
    // Keyed on content, so the 512-pixel bitmap is made once per invite code and not on every
    // recomposition. It is scaled down to the 180 dp image below.
    val qrBitmap = remember(content) { generateQrBitmap(content, sizePx = 512) }

    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.parade_invite_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // If encoding failed, the QR box and its spacer are skipped. The card still shows the
            // code and the share button.
            if (qrBitmap != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(white)
                        .border(1.dp, lineGray, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                ) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = stringResource(R.string.parade_invite_qr_desc),
                        modifier = Modifier.size(180.dp),
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // Einladungscode im Klartext.
            Text(
                text = stringResource(R.string.parade_invite_code_label),
                style = MaterialTheme.typography.bodySmall,
                color = softInk.copy(alpha = 0.8f),
            )
            // Wide letter spacing and a monospace font let the code be read off the screen and
            // typed in by hand.
            Text(
                text = inviteCode,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 3.sp,
                ),
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(12.dp))
            PillButton(
                text = stringResource(R.string.parade_invite_share),
                onClick = onShare,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.parade_invite_hint),
                style = MaterialTheme.typography.bodySmall,
                color = softInk.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Bestätigungsdialog für die destruktiven Aktionen. */
@Composable
private fun ConfirmDialog(
    action: ConfirmAction,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The action picks three string resources at once: title, body and confirm button label. The
    // when has no else, so each ConfirmAction value must be listed here.
    val (titleRes, textRes, confirmRes) = when (action) {
        ConfirmAction.DELETE -> Triple(
            R.string.parade_delete_confirm_title,
            R.string.parade_delete_confirm_text,
            R.string.parade_delete_confirm_button,
        )
        ConfirmAction.LEAVE -> Triple(
            R.string.parade_leave_confirm_title,
            R.string.parade_leave_confirm_text,
            R.string.parade_leave_confirm_button,
        )
    }
    // Tapping outside and the cancel button both call onDismiss. Only the red confirm button calls
    // onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(confirmRes), color = statusRed)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.auth_cancel), color = darkInk)
            }
        },
        title = { Text(stringResource(titleRes)) },
        text = { Text(stringResource(textRes)) },
        containerColor = white,
        titleContentColor = darkInk,
        textContentColor = softInk,
    )
}

/** Gerätemarker für die Parade-Karte: GPS-Teilnehmer (farbig nach Rolle) und Ordner-Positionen. */
internal fun ParadeUiState.toDeviceMarkers(unnamedDevice: String): List<DeviceMarker> = buildList {
    // A device with no entry in positions gets no marker. Its id is used unchanged as the marker
    // id.
    devices.forEach { device ->
        positions[device.id]?.let { position ->
            add(
                DeviceMarker(
                    id = device.id,
                    latitude = position.latitude,
                    longitude = position.longitude,
                    color = markerColorForRole(device.role),
                    title = device.name ?: unnamedDevice,
                ),
            )
        }
    }
    // The "ordner-" prefix keeps posten marker ids apart from device ids, which come straight from
    // device.id. A null or blank posten name falls back to the fixed text "Position".
    postenPositions.forEach { position ->
        add(
            DeviceMarker(
                id = "ordner-${position.id}",
                latitude = position.latitude,
                longitude = position.longitude,
                color = ordnerPositionOrange,
                title = position.name?.takeIf { it.isNotBlank() } ?: "Position",
            ),
        )
    }
}

/** Geplante Wegpunkte als nummerierte Marker. */
internal fun ParadeUiState.toWaypointMarkers(): List<WaypointMarker> =
    plannedWaypoints.mapIndexed { index, point ->
        WaypointMarker(
            id = "wp-$index",
            latitude = point.lat,
            longitude = point.lng,
            color = routeWaypointGreen,
            label = (index + 1).toString(),
        )
    }

/** Laufzeit-Genehmigungen für das GPS-Tracking: Standort (+ Benachrichtigungen ab Android 13). */
internal fun trackingPermissions(): Array<String> = buildList {
    // Both fine and coarse location are requested together, so the user may grant either one. The
    // launcher callback accepts either as enough to toggle tracking.
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    // The notification permission exists only from API 33 (TIRAMISU). Below that the array has two
    // entries, and from 33 on it has three.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

/** Teilt eine Einladung über den System-Share-Dialog. */
internal fun shareInvite(context: Context, paradeName: String, inviteCode: String) {
    // The same link format as in InviteCard.
    val content = "$JOIN_URL_BASE$inviteCode"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.parade_invite_share_title, paradeName),
        )
        putExtra(Intent.EXTRA_TEXT, context.getString(R.string.parade_invite_share_text, paradeName, content))
    }
    // The chooser gets a null title, so the system uses its default title.
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Erzeugt einen scannbaren QR-Code als ARGB-[Bitmap] für Compose ([Image]).
 * Rückgabe null, falls die Kodierung fehlschlägt.
 */
@Suppress("SwallowedException")
private fun generateQrBitmap(content: String, sizePx: Int): Bitmap? = try {
    // Margin 1 keeps a one-module quiet zone around the code, and error correction level M is
    // used. encode throws on failure, and the catch below turns that into null.
    val matrix = QRCodeWriter().encode(
        content,
        BarcodeFormat.QR_CODE,
        sizePx,
        sizePx,
        mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        ),
    )
    // Pixels are filled row by row. For example, with sizePx 512, index 1030 gives x = 1030 % 512
    // = 6 and y = 1030 / 512 = 2.
    val pixels = IntArray(sizePx * sizePx) { index ->
        val x = index % sizePx
        val y = index / sizePx
        // A set module becomes opaque black and any other pixel opaque white. Both values are full
        // ARGB with alpha FF.
        if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    // The bitmap is built straight from the pixel array in ARGB_8888, the format those pixel
    // values are written in.
    Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
} catch (e: Exception) {
    // Kodierung ist nicht-kritisch (der Einladungscode bleibt immer sichtbar).
    null
}

/** Lokalisierte Rollenbezeichnung für die Teilnehmer- und Geräteliste. */
internal fun roleLabelRes(role: String?): Int = when (role) {
    "creator" -> R.string.role_creator
    "start" -> R.string.role_start
    "end" -> R.string.role_end
    "middle" -> R.string.role_middle
    else -> R.string.role_participant
}
