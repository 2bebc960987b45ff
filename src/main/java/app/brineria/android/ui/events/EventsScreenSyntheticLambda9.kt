package app.brineria.android.ui.events

import androidx.compose.runtime.Composer

/**
 * Holds every argument of one EventsScreen call so that the Compose runtime can rerun it with the
 * same inputs when its scope is invalidated.
 */
public class EventsScreenSyntheticLambda9(
    val state: EventsUiState,
    val notLoggedIn: Function0<Unit>,
    val onNameChange: Function0<Unit>,
    val onSaveSettings: Function0<Unit>,
    val onSubmitWeb: Function1<Any?, Unit>,
    val onResetPassword: Function0<Unit>,
    val onRegister: Function1<Any?, Unit>,
    val onCreate: Function1<Any?, Unit>,
    val onLogin: Function1<Any?, Unit>,
    val cancelled: Function0<Unit>,
    val message: Function1<Any?, Unit>,
    val showForm: Function4<Any?, Any?, Any?, Any?, Unit>,
    val onSaving: Function1<Any?, Unit>,
    val onCreateWithPaymentRef: Function0<Unit>,
    val onNameDraft: Function1<Any?, Unit>,
    val busy: Function1<Any?, Unit>,
    val onPaid: Function0<Unit>,
    val onStartNewEvent: Function1<Any?, Unit>,
    val onRestartEvent: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
) : Function2<Any?, Any?, Any?> {
    // Restarts EventsScreen with the captured arguments when its scope is recomposed.
    override fun invoke(composer: Any?, force: Any?): Any? {
        // The restart lambda is handed the force flags but passes its own captured changed value
        // instead, so the cast only checks the type.
        force as Int
        // Setting bit 1 on changed forces the restarted call to recompose rather than skip, even
        // if the arguments look unchanged.
        EventsScreen(state, notLoggedIn, onNameChange, onSaveSettings, onSubmitWeb, onResetPassword, onRegister, onCreate, onLogin, cancelled, message, showForm, onSaving, onCreateWithPaymentRef, onNameDraft, busy, onPaid, onStartNewEvent, onRestartEvent, composer as Composer, changed or 1, changed1)
        return Unit
    }
}
