/*
 * Builds the events screen body from one UiState and a set of callbacks. A stripe bar, header and
 * divider sit above a scrolling column, and the tri-state isLoggedIn chooses that column's
 * content. When logged in, the column shows the master-data card, a new-event button, the form
 * while it is visible, and the event history. Most actions go straight to the given callbacks.
 * Deletions only set confirm, and a permit upload first stores the event id in uploadTargetEventId
 * and then launches the file picker.
 */
package app.brineria.android.ui.events

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.softInk

/**
 * Holds everything invoke needs, so the caller builds one instance from its state, callbacks and
 * launcher. Both MutableState fields are shared with the caller, which reads what the screen
 * writes into them.
 */
internal class EventsScreenContent(
    internal val onBack: Function0<Unit>,
    internal val state: EventsUiState,
    internal val onLoginClick: Function0<Unit>,
    internal val onNameInputChange: Function1<String, Unit>,
    internal val onSaveName: Function0<Unit>,
    internal val onNewEvent: Function0<Unit>,
    internal val onVeranstalterChange: Function1<String, Unit>,
    internal val onStartChange: Function1<String, Unit>,
    internal val onEndChange: Function1<String?, Unit>,
    internal val onSaveForm: Function0<Unit>,
    internal val onCancelForm: Function0<Unit>,
    internal val onEditEvent: Function1<ParadeEvent, Unit>,
    internal val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    internal val onViewPermit: Function1<String, Unit>,
    internal val onGenerateUploadLink: Function1<String, Unit>,
    internal val confirm: MutableState<EventsConfirm?>,
    internal val uploadTargetEventId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // fillMaxSize comes before padding, so the column fills the screen while innerPadding
        // keeps its content out of the area the caller reserves.
        val modifier = Modifier.fillMaxSize().padding(innerPadding)

        // Outer column: stripes, header, divider and the scrolling content.
        Column(modifier = modifier) {
            HazardStripeBar()
            EventsHeader(onBack = onBack)
            HorizontalDivider(thickness = 1.dp, color = lineGray)
            // verticalScroll is applied before the padding, so the 16 dp padding lies inside the
            // scrolled content and moves with it instead of staying fixed at the edges.
            val scrollModifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            val spacing = 16.dp
            val contentModifier = scrollModifier.padding(spacing)

            // Inner scrolling column with the content that depends on the login state.
            // The spacedBy arrangement puts 16 dp between the cards, the same value as the
            // content's outer padding.
            Column(modifier = contentModifier, verticalArrangement = Arrangement.spacedBy(spacing)) {
                // null means the login state is not known yet, so only a loading text shows; false
                // shows the login card, and true shows the full content below.
                when (state.isLoggedIn) {
                    null -> {
                        Text(stringResource(R.string.events_loading), color = softInk, style = MaterialTheme.typography.bodyMedium)
                    }
                    false -> {
                        LoginRequiredCard(onLoginClick)
                    }
                    true -> {
                        StammdatenCard(
                            state = state,
                            onNameInputChange = onNameInputChange,
                            onSaveName = onSaveName,
                        )

                        // Neue Veranstaltung (Button blendet das Formular ein).
                        SecondaryPillButton(
                            stringResource(if (state.events.isEmpty()) R.string.events_new else R.string.events_new_from_previous),
                            onNewEvent,
                            Modifier.fillMaxWidth(),
                        )

                        // Anlege-/Bearbeitungsformular.
                        if (state.isFormVisible) {
                            // The form's save and cancel are wired to onSaveForm and onCancelForm;
                            // the card reads its field values from the same state.
                            EventFormCard(
                                state = state,
                                onVeranstalterChange = onVeranstalterChange,
                                onStartChange = onStartChange,
                                onEndChange = onEndChange,
                                onSave = onSaveForm,
                                onCancel = onCancelForm,
                            )
                        }

                        // No keys are checked, because confirm is a stable MutableState holder;
                        // the lambda is created once and then kept.
                        val onDeleteEvent = remember {
                            { event: ParadeEvent ->
                                confirm.value = EventsConfirm.DeleteEvent(event)
                            }
                        }

                        // The upload action captures the file picker, so it is rebuilt whenever a
                        // different launcher instance is passed in.
                        val onUploadPermit = remember(filePicker) {
                            // Remembers the target event, then asks for the permit file.
                            { eventId: String ->
                                uploadTargetEventId.value = eventId
                                // uploadTargetEventId is written before the launch, so it already
                                // names the event when a Uri comes back. Starting a second upload
                                // before the first result arrives overwrites it with the newer id.
                                filePicker.launch(PermitMimeTypes)
                            }
                        }

                        // Like onDeleteEvent, this lambda has no keys and is created once. It
                        // wraps the permit's event id in DeletePermit instead of deleting anything
                        // directly.
                        val onDeletePermit = remember {
                            { eventId: String ->
                                confirm.value = EventsConfirm.DeletePermit(eventId)
                            }
                        }

                        // Deleting an event or a permit only puts up a confirmation in confirm,
                        // while editing, viewing and link generation are passed straight through.
                        EventHistoryCard(
                            state = state,
                            onEditEvent = onEditEvent,
                            onDeleteEvent = onDeleteEvent,
                            onUploadPermit = onUploadPermit,
                            onViewPermit = onViewPermit,
                            onDeletePermit = onDeletePermit,
                            onGenerateUploadLink = onGenerateUploadLink,
                        )
                    }
                }
            }
        }
    }
}
