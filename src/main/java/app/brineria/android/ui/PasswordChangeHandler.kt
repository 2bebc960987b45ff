/*
 * Adapts the login view model's password update into a plain (String) -> Unit callback.
 */
package app.brineria.android.ui

import app.brineria.android.ui.login.LoginViewModel

internal class PasswordChangeHandler(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onPasswordChange(value)
}
