/*
 * Adapts the login view model's email update into a plain (String) -> Unit callback.
 */
package app.brineria.android.ui

import app.brineria.android.ui.login.LoginViewModel

internal class EmailChangeHandler(private val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onEmailChange(value)
}
