/*
 * Shows the login screen for a navigation destination: a view model built on the container's auth
 * repository supplies state, and input, submit and back go to that view model or the nav
 * controller.
 */
package app.brineria.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.brineria.android.AppContainer
import app.brineria.android.ui.login.LoginScreen
import app.brineria.android.ui.login.LoginViewModel

@Composable
internal fun LoginDestination(
    container: AppContainer,
    navController: NavHostController,
) {
    // The factory lambda runs only when the current ViewModel store owner holds no
    // LoginViewModel yet.
    val viewModel = viewModel<LoginViewModel> {
        LoginViewModel(container.authRepository)
    }
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so collection starts once on entering composition and is cancelled on
    // leaving it. LoggedIn pops the login entry.
    LaunchedEffect(Unit) {
        collectLoginNavEvents(viewModel, navController)
    }

    LoginScreen(
        state = state,
        onEmailChange = remember(viewModel) { EmailChangeHandler(viewModel) },
        onPasswordChange = remember(viewModel) { PasswordChangeHandler(viewModel) },
        onLogin = remember(viewModel) { LoginHandler(viewModel) },
        onBack = remember(navController) { { navController.popBackStack() } },
    )
}
