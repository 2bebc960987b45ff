package app.brineria.android.ui.login

/**
 * One-shot navigation signals emitted from the login screen.
 *
 * - [LoggedIn]: the session is stored; go back to where the login was opened.
 */
sealed interface LoginNavEvent {
    data object LoggedIn : LoginNavEvent
}
