/*
 * Captures one EventsUiState and eighteen event callbacks as read-only properties and replays them
 * into EventsScreen through the composable invoke operator, so a caller can write call() inside
 * composition instead of passing nineteen arguments; each invocation reuses the same captured
 * values.
 */
package app.brineria.android.ui.events

import androidx.compose.runtime.Composable
import app.brineria.android.data.model.ParadeEvent

/**
 * Holds every argument of one EventsScreen call so that it can be rerun with the same inputs,
 * in EventsScreen's parameter order.
 */
public class EventsScreenCall(
    val state: EventsUiState,
    val onBack: Function0<Unit>,
    val onLoginClick: Function0<Unit>,
    val onNewEvent: Function0<Unit>,
    val onEditEvent: Function1<ParadeEvent, Unit>,
    val onCancelForm: Function0<Unit>,
    val onVeranstalterChange: Function1<String, Unit>,
    val onStartChange: Function1<String, Unit>,
    val onEndChange: Function1<String?, Unit>,
    val onSaveForm: Function0<Unit>,
    val onDeleteEvent: Function1<String, Unit>,
    val onUploadPermit: Function4<String, ByteArray, String, String, Unit>,
    val onViewPermit: Function1<String, Unit>,
    val onPermitUrlConsumed: Function0<Unit>,
    val onDeletePermit: Function1<String, Unit>,
    val onNameInputChange: Function1<String, Unit>,
    val onSaveName: Function0<Unit>,
    val onGenerateUploadLink: Function1<String, Unit>,
    val onErrorDismissed: Function0<Unit>,
) {
    // Reruns EventsScreen with the captured arguments.
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so any change to EventsScreen's parameter list needs
        // the same change here; callbacks with equal types, such as the Function0 ones, would
        // silently swap if the order slipped.
        EventsScreen(state, onBack, onLoginClick, onNewEvent, onEditEvent, onCancelForm, onVeranstalterChange, onStartChange, onEndChange, onSaveForm, onDeleteEvent, onUploadPermit, onViewPermit, onPermitUrlConsumed, onDeletePermit, onNameInputChange, onSaveName, onGenerateUploadLink, onErrorDismissed)
    }
}
