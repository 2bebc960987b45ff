/*
 * Builds the events and permit management screen and connects platform intents to callbacks
 * supplied by the caller. The screen owns only local UI state: a pending delete confirmation, the
 * event awaiting a permit file, and each date field's picker flags. Everything else comes from
 * EventsUiState and goes back out through callbacks. A picked file is read in full into memory,
 * then handed to onUploadPermit together with a display name and MIME type. Error messages and
 * permit URLs from the state are each consumed once: first they are shown or opened, then the
 * matching dismiss or consume callback clears them.
 */
package app.brineria.android.ui.events

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.brineria.android.R
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.ui.components.AppCard
import app.brineria.android.ui.components.AppTextField
import app.brineria.android.ui.components.ErrorSnackbarHost
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.ScreenHeader
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.markerStart
import app.brineria.android.ui.theme.markerWaypoint
import app.brineria.android.ui.theme.paper
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.white
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * The four accepted permit MIME types, kept as an Array because
 * ActivityResultContracts.OpenDocument takes an Array<String> as its launch input.
 */
internal val PermitMimeTypes =
    arrayOf("application/pdf", "image/jpeg", "image/png", "image/webp")

/**
 * Veranstaltungsverwaltung & Genehmigungsverwaltung: Stammdaten
 * (Paradenname bearbeiten), Veranstaltungen anlegen/bearbeiten/löschen und je
 * Veranstaltung eine Genehmigung (PDF/Bild) hochladen, ansehen oder löschen.
 */
@Composable
fun EventsScreen(
    state: EventsUiState,
    onBack: () -> Unit,
    onLoginClick: () -> Unit,
    onNewEvent: () -> Unit,
    onEditEvent: (ParadeEvent) -> Unit,
    onCancelForm: () -> Unit,
    onVeranstalterChange: (String) -> Unit,
    onStartChange: (String) -> Unit,
    onEndChange: (String?) -> Unit,
    onSaveForm: () -> Unit,
    onDeleteEvent: (String) -> Unit,
    onUploadPermit: (eventId: String, content: ByteArray, fileName: String, mimeType: String) -> Unit,
    onViewPermit: (String) -> Unit,
    onPermitUrlConsumed: () -> Unit,
    onDeletePermit: (String) -> Unit,
    onNameInputChange: (String) -> Unit,
    onSaveName: () -> Unit,
    onGenerateUploadLink: (String) -> Unit,
    onErrorDismissed: () -> Unit,
) {
    // Taken once per composition so the picker callback can reach contentResolver and the permit
    // effect can call startActivity.
    val context = LocalContext.current
    // Remembered so that snackbars already queued survive recomposition; it is shared with
    // ErrorSnackbarHost in the Scaffold below.
    val snackbarHostState = remember { SnackbarHostState() }

    /** Lokal ausstehende Löschaktion für einen Bestätigungsdialog. */
    val pendingConfirm = remember { mutableStateOf<EventsConfirm?>(null) }

    /** Veranstaltung, für die gerade eine Genehmigung hochgeladen wird. */
    val uploadTarget = rememberSaveable { mutableStateOf<String?>(null) }

    // Datei-Picker für die Genehmigung (PDF/Bild).
    val pickPermit = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        val eventId = uploadTarget.value
        // Cleared before the result is checked, so a cancelled pick (null uri) also resets the
        // target. Because uploadTarget uses rememberSaveable, the id survives recreation of the
        // activity while the document picker is in front.
        uploadTarget.value = null
        // An upload goes ahead only when a file was picked and an event was marked as the target;
        // otherwise the result is dropped.
        if (uri != null && eventId != null) {
            // The content resolver is needed for all three reads that follow: bytes, type and
            // display name.
            val resolver = context.contentResolver
            // The whole file is read into a ByteArray. A null stream or any exception becomes
            // null, and the elvis return then ends the callback without uploading or reporting
            // anything.
            val content = try {
                resolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: Exception) {
                null
            } ?: return@rememberLauncherForActivityResult
            // When the provider reports no MIME type, the upload falls back to PDF.
            val mimeType = resolver.getType(uri) ?: "application/pdf"
            // When no display name can be queried, a fixed PDF file name is sent instead.
            val fileName = queryDisplayName(resolver, uri) ?: "genehmigung.pdf"
            // Called only after content, type and name have all been resolved.
            onUploadPermit(eventId, content, fileName, mimeType)
        }
    }

    // The effect is keyed on the message text, so a different error restarts it. A repeat of the
    // same string only shows again once onErrorDismissed has cleared it and it is set again.
    state.error?.let { error ->
        LaunchedEffect(error) {
            // showSnackbar suspends until the snackbar is dismissed or times out. If the effect is
            // cancelled first, it throws CancellationException and onErrorDismissed is skipped.
            snackbarHostState.showSnackbar(error)
            // Clearing the error afterwards keeps this message from being shown again.
            onErrorDismissed()
        }
    }

    // Genehmigung im externen Viewer öffnen.
    state.permitUrl?.let { url ->
        LaunchedEffect(url) {
            // Runs once per distinct URL. A failure to start an activity, for example when no app
            // handles the URI, is swallowed.
            try {
                // ACTION_VIEW leaves the choice of app to the system, based on the URI parsed from
                // the state.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                // Kein Viewer verfügbar: Aufruf wird ignoriert.
            }
            // Called whether or not the viewer opened, so the URL is consumed and not relaunched
            // on the next composition.
            onPermitUrlConsumed()
        }
    }

    // EventsScreenContent gets every callback plus the picker launcher and the two local state
    // holders. It returns a function of the Scaffold padding, which is invoked right away.
    Scaffold(
        containerColor = paper,
        snackbarHost = { ErrorSnackbarHost(hostState = snackbarHostState) },
    ) { padding ->
        EventsScreenContent(
            onBack, state, onLoginClick, onNameInputChange, onSaveName, onNewEvent, onVeranstalterChange,
            onStartChange, onEndChange, onSaveForm, onCancelForm, onEditEvent, pickPermit, onViewPermit,
            onGenerateUploadLink, pendingConfirm, uploadTarget,
        )(padding)
    }

    // The dialog appears whenever a confirmation is pending. The when maps each EventsConfirm case
    // to a title, a body and a confirm label. The event delete body includes the formatted start
    // time.
    pendingConfirm.value?.let { confirm ->
        val (title, text, confirmLabel) = when (confirm) {
            is EventsConfirm.DeleteEvent -> Triple(
                stringResource(R.string.events_delete_title),
                stringResource(
                    R.string.events_delete_text,
                    formatEventDateTime(confirm.event.startTime),
                ),
                stringResource(R.string.admin_delete),
            )
            is EventsConfirm.DeletePermit -> Triple(
                stringResource(R.string.events_permit_delete_title),
                stringResource(R.string.events_permit_delete_text),
                stringResource(R.string.events_permit_delete_button),
            )
        }
        // Confirming calls the matching delete callback first and then clears pendingConfirm.
        // Dismissing or cancelling only clears it, so no callback fires.
        AlertDialog(
            onDismissRequest = { pendingConfirm.value = null },
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = {
                    when (confirm) {
                        is EventsConfirm.DeleteEvent -> onDeleteEvent(confirm.event.id)
                        is EventsConfirm.DeletePermit -> onDeletePermit(confirm.eventId)
                    }
                    pendingConfirm.value = null
                }, content = confirmButtonLabel(confirmLabel))
            },
            dismissButton = {
                TextButton(onClick = { pendingConfirm.value = null }) {
                    // The cancel label reuses the shared auth_cancel string.
                    Text(stringResource(R.string.auth_cancel))
                }
            },
            containerColor = white,
            titleContentColor = darkInk,
            textContentColor = softInk,
        )
    }
}

/**
 * Returns the document's display name, or null when the cursor is null, has no row, lacks the
 * column, or when the query throws.
 */
private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? = try {
    // Only DISPLAY_NAME is projected, and use closes the cursor on every path.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 when the column is missing, which the next line turns into
            // null.
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // cursor.getString can itself return null, and the caller then falls back to the
            // default name.
            if (index >= 0) cursor.getString(index) else null
        } else null
    }
} catch (e: Exception) {
    // Any exception from the provider yields null, so a failed name lookup never blocks the
    // upload.
    null
}

/**
 * A thin wrapper that fixes this screen's title and subtitle resources on the shared ScreenHeader.
 */
@Composable
internal fun EventsHeader(onBack: () -> Unit) = ScreenHeader(onBack, R.string.events_title, R.string.events_subtitle)

/**
 * Edits the parade name. The text field writes through onNameInputChange, and the button triggers
 * onSaveName.
 */
@Composable
internal fun StammdatenCard(
    state: EventsUiState,
    onNameInputChange: (String) -> Unit,
    onSaveName: () -> Unit,
) {
    // Spans the full width, like every other card on this screen.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.events_stammdaten_title),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // 10 dp separates the card title from the input row.
        Spacer(modifier = Modifier.height(10.dp))
        // The text field takes the remaining width through weight(1f), and the save button keeps
        // its natural size.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows state.nameInput, so each keystroke has to round-trip through the state for the
            // field to update.
            AppTextField(
                value = state.nameInput,
                onValueChange = onNameInputChange,
                placeholder = stringResource(R.string.dashboard_create_name_placeholder),
                label = stringResource(R.string.events_parade_name_label),
                modifier = Modifier.weight(1f),
            )
            // The label switches to the saving text while isSavingName is set. Whether the button
            // is enabled depends only on state.canSaveName.
            SecondaryPillButton(
                text = stringResource(
                    if (state.isSavingName) R.string.events_form_saving else R.string.admin_save,
                ),
                onClick = onSaveName,
                enabled = state.canSaveName,
            )
        }
    }
}

/**
 * Shown in place of the editing UI when login is required; its button only calls onLoginClick.
 */
@Composable
internal fun LoginRequiredCard(onLoginClick: () -> Unit) {
    // Full-width card holding the title, explanation and login button.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.events_login_required_title),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Explanatory text drawn in softInk at 80 % alpha, the muted style used for secondary text
        // throughout this screen.
        Text(
            stringResource(R.string.events_login_required_text),
            color = softInk.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // A full-width primary button that forwards straight to onLoginClick.
        PillButton(
            text = stringResource(R.string.auth_login),
            onClick = onLoginClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * The same card handles both creating and editing: editingId being null selects the create title
 * and create button label.
 */
@Composable
internal fun EventFormCard(
    state: EventsUiState,
    onVeranstalterChange: (String) -> Unit,
    onStartChange: (String) -> Unit,
    onEndChange: (String?) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // This card is rendered while state.isFormVisible is set. It reads state.form directly, so it
    // relies on state.form being filled whenever the form is shown.
    AppCard(modifier = Modifier.fillMaxWidth()) {
        // Title resource: new-event when editingId is null, edit-event otherwise.
        Text(
            stringResource(
                if (state.editingId == null) R.string.events_form_new_title
                else R.string.events_form_edit_title,
            ),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Bound to form.veranstalter and updated only through onVeranstalterChange.
        AppTextField(
            value = state.form.veranstalter,
            onValueChange = onVeranstalterChange,
            placeholder = stringResource(R.string.events_veranstalter_placeholder),
            label = stringResource(R.string.events_veranstalter_label),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The start time passes onClear = null, so DateTimeField never shows a clear icon for it;
        // a start time can only be replaced.
        DateTimeField(
            label = stringResource(R.string.events_start_label),
            value = state.form.startIso,
            onChange = onStartChange,
            onClear = null,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The end time is optional. The clear icon calls onEndChange(null), while a picked value
        // passes the ISO string through.
        DateTimeField(
            label = stringResource(R.string.events_end_label),
            value = state.form.endIso,
            onChange = { onEndChange(it) },
            onClear = { onEndChange(null) },
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The save and cancel buttons share the row equally through weight(1f) each.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Label priority: saving beats create, and create beats save. During a save the button
            // shows the saving text whether or not this is an edit.
            PillButton(
                text = stringResource(
                    when {
                        // Checked first so the in-progress label wins.
                        state.isSaving -> R.string.events_form_saving
                        // No editingId means a new event, so the create label is used.
                        state.editingId == null -> R.string.events_form_create
                        else -> R.string.admin_save
                    },
                ),
                onClick = onSave,
                enabled = state.form.canSave && !state.isSaving,
                modifier = Modifier.weight(1f),
            )
            // Cancel stays enabled during a save; it only forwards to onCancel.
            SecondaryPillButton(
                text = stringResource(R.string.auth_cancel),
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Datum/Uhrzeit-Feld (Lokalzeit des Geräts): ein Button, der erst den
 * Kalender und dann die Uhrzeit öffnet und einen ISO-8601-Zeitstempel liefert.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateTimeField(
    label: String,
    value: String?,
    onChange: (String) -> Unit,
    onClear: (() -> Unit)?,
) {
    // Kept as explicit MutableState objects rather than only delegates, because the three holders
    // are also passed to DatePickerConfirmButton. That button is the only shown code that receives
    // pickedDateMillis and timePickerShown, and so the only way the time dialog opens.
    val datePickerShown = remember { mutableStateOf(false) }
    val pickedDateMillis = remember { mutableStateOf<Long?>(null) }
    val timePickerShown = remember { mutableStateOf(false) }
    // Local delegates over the same holders, so reads and writes here and in
    // DatePickerConfirmButton see one shared state.
    var showDatePicker by datePickerShown
    val pendingDateMillis by pickedDateMillis
    var showTimePicker by timePickerShown
    // The device zone is read on every composition and used both to preselect the pickers and to
    // turn the picked wall time into an instant.
    val zone = ZoneId.systemDefault()
    // A null value gives a null initial, and the pickers then start with no date and 12:00.
    val initial = value?.let { parseEventInstant(it) }?.atZone(zone)

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            color = softInk.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows the formatted current value, or the pick prompt when value is null. Tapping
            // always starts with the date dialog.
            SecondaryPillButton(
                text = value?.let(::formatEventDateTime)
                    ?: stringResource(R.string.events_pick_datetime),
                onClick = { showDatePicker = true },
                modifier = Modifier.weight(1f),
            )
            // The clear icon appears only when a clear action was supplied and a value is set.
            if (onClear != null && value != null) {
                IconButton(onClick = onClear) {
                    Icon(Icons.Filled.Close, contentDescription = null, tint = darkInk)
                }
            }
        }
    }

    // Material3 DatePicker works with UTC-midnight millis. The stored instant is therefore
    // converted to its local calendar day in the device zone and re-expressed as that day's UTC
    // midnight.
    if (showDatePicker) {
        // Example: an instant at 22:30 UTC seen from a UTC+2 zone is 00:30 local on the next day,
        // so that next day is preselected, not the UTC day.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initial
                ?.toLocalDate()
                ?.atStartOfDay(ZoneOffset.UTC)
                ?.toInstant()
                ?.toEpochMilli(),
        )
        // Dismissing or cancelling only hides the date dialog and leaves pickedDateMillis as it
        // was.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                DatePickerConfirmButton(datePickerState, pickedDateMillis, datePickerShown, timePickerShown)()
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text(stringResource(R.string.auth_cancel))
                }
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }

    // Opens after a date has been confirmed.
    if (showTimePicker) {
        // Starts at the existing value's local hour and minute, or 12:00 when none is set. The
        // clock is fixed to 24-hour mode.
        val timePickerState = rememberTimePickerState(
            initialHour = initial?.hour ?: 12,
            initialMinute = initial?.minute ?: 0,
            is24Hour = true,
        )
        // Confirming closes the dialog and calls onChange only when a picked date is present. With
        // no date, the dialog just closes.
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            title = { Text(stringResource(R.string.events_pick_datetime)) },
            text = { TimePicker(state = timePickerState) },
            confirmButton = {
                TextButton(onClick = {
                    val millis = pendingDateMillis
                    showTimePicker = false
                    if (millis != null) {
                        // The millis are read back in UTC, which matches how the DatePicker
                        // encodes a day, so the calendar day comes out unchanged.
                        val date = Instant.ofEpochMilli(millis)
                            .atZone(ZoneOffset.UTC)
                            .toLocalDate()
                        // The chosen hour and minute are applied as local wall time in the device
                        // zone. Example: 09:15 picked in a UTC+2 zone gives the instant 07:15 UTC.
                        val zoned = date
                            .atTime(timePickerState.hour, timePickerState.minute)
                            .atZone(zone)
                        // Instant.toString produces ISO-8601 in UTC with a Z suffix, and that
                        // string is what onChange receives.
                        onChange(zoned.toInstant().toString())
                    }
                }) { Text(stringResource(R.string.admin_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) {
                    // Cancel closes the time dialog without calling onChange.
                    Text(stringResource(R.string.auth_cancel))
                }
            },
            containerColor = white,
        )
    }
}

/**
 * Lists the events. The loading text appears only while loading and the list is empty, so a
 * refresh keeps showing the existing rows.
 */
@Composable
internal fun EventHistoryCard(
    state: EventsUiState,
    onEditEvent: (ParadeEvent) -> Unit,
    onDeleteEvent: (ParadeEvent) -> Unit,
    onUploadPermit: (String) -> Unit,
    onViewPermit: (String) -> Unit,
    onDeletePermit: (String) -> Unit,
    onGenerateUploadLink: (String) -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.events_history_title),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The branches are checked in order: loading with no data, then empty, then the list.
        when {
            // Needs both isLoading and an empty list; loading with existing events falls through
            // to the list.
            state.isLoading && state.events.isEmpty() -> Text(
                stringResource(R.string.events_loading),
                color = softInk.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )

            // Reached when nothing is loading and the list is empty.
            state.events.isEmpty() -> Text(
                stringResource(R.string.events_empty),
                color = softInk.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )

            else -> state.events.forEachIndexed { index, event ->
                if (index > 0) {
                    // Drawn before every row except the first, so dividers appear only between
                    // rows.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = lineGray,
                        thickness = 1.dp,
                    )
                }
                // Per-row flags compare state ids with this event's id. A generated upload link is
                // passed down only when its eventId matches; every other row gets null.
                EventRow(
                    event = event,
                    isUploading = state.uploadingFor == event.id,
                    isGeneratingLink = state.generatingLinkFor == event.id,
                    uploadUrl = state.uploadLink?.takeIf { it.eventId == event.id }?.url,
                    onEdit = { onEditEvent(event) },
                    onDelete = { onDeleteEvent(event) },
                    onUpload = { onUploadPermit(event.id) },
                    onView = { onViewPermit(event.id) },
                    onDeletePermit = { onDeletePermit(event.id) },
                    onGenerateLink = { onGenerateUploadLink(event.id) },
                )
            }
        }
    }
}

/**
 * Shows one event with edit and delete actions, a permit status line and the permit actions. Every
 * action is a no-argument lambda already bound to this event by the caller.
 */
@Composable
private fun EventRow(
    event: ParadeEvent,
    isUploading: Boolean,
    isGeneratingLink: Boolean,
    uploadUrl: String?,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onUpload: () -> Unit,
    onView: () -> Unit,
    onDeletePermit: () -> Unit,
    onGenerateLink: () -> Unit,
) {
    // Vertical stack: header row, divider, permit status line, action row, and the optional link
    // box.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                // eventYear turns the start time into the heading shown above the organizer name.
                Text(
                    eventYear(event.startTime),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The organizer name is cut to one line with an ellipsis, so long names don't push
                // the icons aside.
                Text(
                    event.veranstalter,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    stringResource(R.string.events_start_line, formatEventDateTime(event.startTime)),
                    color = softInk.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    stringResource(R.string.events_end_line, formatEventDateTime(event.endTime)),
                    color = softInk.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Edit and delete sit to the right of the text column, which takes the remaining width
            // through weight(1f).
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = null, tint = darkInk)
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = null, tint = Color.Red)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        HorizontalDivider(
            color = lineGray.copy(alpha = 0.6f),
            thickness = 1.dp,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Genehmigungs-Zeile.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 10 dp dot colored markerStart when a permit exists and markerWaypoint when it is
            // missing; the label next to it uses the same colors.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(if (event.hasPermit) markerStart else markerWaypoint),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                stringResource(
                    if (event.hasPermit) R.string.events_permit_present
                    else R.string.events_permit_missing,
                ),
                color = if (event.hasPermit) markerStart else markerWaypoint,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // View and delete are offered only when the event has a permit.
            if (event.hasPermit) {
                TextButton(onClick = onView) {
                    Text(stringResource(R.string.events_permit_view))
                }
                TextButton(onClick = onDeletePermit) {
                    Text(stringResource(R.string.events_permit_delete_button), color = Color.Red)
                }
            }
            // Link zum Hochladen der Genehmigung erzeugen.
            TextButton(onClick = onGenerateLink, enabled = !isGeneratingLink) {
                // Shows the in-progress label while a link is being generated for this event; the
                // button is disabled meanwhile.
                Text(
                    stringResource(
                        if (isGeneratingLink) R.string.events_upload_link_generating
                        else R.string.events_upload_link,
                    ),
                    color = darkInk,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Disabled during an upload for this event. Label priority: uploading, then replace
            // when a permit exists, then upload.
            TextButton(onClick = onUpload, enabled = !isUploading) {
                Text(
                    stringResource(
                        when {
                            isUploading -> R.string.events_permit_uploading
                            event.hasPermit -> R.string.events_permit_replace
                            else -> R.string.events_permit_upload
                        },
                    ),
                    color = darkInk,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Sichtbare Upload-Link-Kachel, sobald einer für diese Veranstaltung
        // erzeugt wurde.
        uploadUrl?.let { UploadLinkBox(it) }
    }
}

/** Zeigt den erzeugten Upload-Link mit „Teilen"- und „Kopieren"-Aktion. */
@Composable
private fun UploadLinkBox(url: String) {
    // The context starts the share chooser, and the clipboard manager takes the copy action.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Resolved during composition because stringResource cannot be called inside the onClick
    // lambda.
    val chooserTitle = stringResource(R.string.events_upload_link)
    // The inner clip and padding draw a rounded paper-colored panel, set 8 dp below the action
    // row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(paper)
            .padding(10.dp),
    ) {
        Text(
            stringResource(R.string.events_upload_link_hint),
            color = softInk.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The full URL is shown as plain text so it can be read before sharing.
        Text(
            url,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Wraps the URL in an ACTION_SEND intent shown through the system chooser; a failure
            // to start it is swallowed.
            TextButton(onClick = {
                // Systemseitiges Teilen über den Chooser.
                val send = Intent(Intent.ACTION_SEND).apply {
                    // A plain-text type lets any app that accepts shared text receive the link.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                try {
                    // createChooser makes the system show the app picker with the resolved title.
                    context.startActivity(Intent.createChooser(send, chooserTitle))
                } catch (e: Exception) {
                    // Kein Empfänger verfügbar: Aufruf wird ignoriert.
                }
            }) {
                Text(stringResource(R.string.events_upload_link_share))
            }
            // Copies the URL to the clipboard as an AnnotatedString, without any confirmation.
            TextButton(onClick = { clipboard.setText(AnnotatedString(url)) }) {
                Text(stringResource(R.string.events_upload_link_copy))
            }
        }
    }
}
