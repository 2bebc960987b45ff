/*
 * Wraps the login view model's login action as a no-argument callback.
 */
package app.brineria.android.ui

import app.brineria.android.ui.login.LoginViewModel

internal class LoginHandler(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.login()
}
