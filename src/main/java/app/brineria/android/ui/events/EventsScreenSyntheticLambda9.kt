package app.brineria.android.ui.events

import androidx.compose.runtime.Composable
import app.brineria.android.data.model.ParadeEvent

/**
 * Holds every argument of one EventsScreen call so that it can be rerun with the same inputs,
 * in EventsScreen's parameter order.
 */
public class EventsScreenSyntheticLambda9(
    val state: EventsUiState,
    val notLoggedIn: Function0<Unit>,
    val onNameChange: Function0<Unit>,
    val onSaveSettings: Function0<Unit>,
    val onSubmitWeb: Function1<ParadeEvent, Unit>,
    val onResetPassword: Function0<Unit>,
    val onRegister: Function1<String, Unit>,
    val onCreate: Function1<String, Unit>,
    val onLogin: Function1<String?, Unit>,
    val cancelled: Function0<Unit>,
    val message: Function1<String, Unit>,
    val showForm: Function4<String, ByteArray, String, String, Unit>,
    val onSaving: Function1<String, Unit>,
    val onCreateWithPaymentRef: Function0<Unit>,
    val onNameDraft: Function1<String, Unit>,
    val busy: Function1<String, Unit>,
    val onPaid: Function0<Unit>,
    val onStartNewEvent: Function1<String, Unit>,
    val onRestartEvent: Function0<Unit>,
) {
    // Reruns EventsScreen with the captured arguments.
    @Composable
    operator fun invoke() {
        EventsScreen(state, notLoggedIn, onNameChange, onSaveSettings, onSubmitWeb, onResetPassword, onRegister, onCreate, onLogin, cancelled, message, showForm, onSaving, onCreateWithPaymentRef, onNameDraft, busy, onPaid, onStartNewEvent, onRestartEvent)
    }
}
