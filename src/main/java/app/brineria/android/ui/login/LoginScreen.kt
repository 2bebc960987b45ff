/*
 * Renders the organiser login as a stateless composable: every value comes from LoginUiState and
 * every edit or tap is forwarded to a callback, leaving validation, the request and navigation to
 * the caller. The page sits under a hazard stripe and scrolls vertically, holding a card with the
 * email field, a masked password field, an optional error line and a row of login and cancel
 * buttons. Only isLoggingIn and error change the layout beyond the typed text.
 */
package app.brineria.android.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.ui.components.AppCard
import app.brineria.android.ui.components.AppTextField
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.markerEnd
import app.brineria.android.ui.theme.paper

/**
 * Anmeldung als Veranstalter mit E-Mail und Passwort.
 */
@Composable
fun LoginScreen(
    state: LoginUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
    onBack: () -> Unit,
) {
    // innerPadding is applied before verticalScroll, so the Scaffold insets stay fixed around the
    // scrolling area instead of scrolling away with the content.
    Scaffold(containerColor = paper) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()),
        ) {
            HazardStripeBar()
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The heading reuses auth_login, the same text the login button shows when idle.
                Text(stringResource(R.string.auth_login), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

                AppCard(modifier = Modifier.fillMaxWidth()) {
                    AppTextField(
                        value = state.email,
                        onValueChange = onEmailChange,
                        label = stringResource(R.string.auth_email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // PasswordVisualTransformation only masks what is drawn; state.password and
                    // onPasswordChange still carry the plain text.
                    AppTextField(
                        value = state.password,
                        onValueChange = onPasswordChange,
                        label = stringResource(R.string.auth_password),
                        modifier = Modifier.fillMaxWidth(),
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // The error line and its own spacer appear only when error is non-null, so no
                    // gap is left when there is nothing to report.
                    state.error?.let { error ->
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(error, style = MaterialTheme.typography.bodySmall, color = markerEnd)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // Top alignment keeps both buttons starting on the same line if their heights
                    // differ, for example when a label wraps.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // While isLoggingIn is true the label switches to the in-progress text and
                        // the button is disabled; weight(1f) lets it take the width the cancel
                        // button leaves free.
                        PillButton(
                            text = stringResource(
                                if (state.isLoggingIn) R.string.auth_login_in_progress else R.string.auth_login,
                            ),
                            onClick = onLogin,
                            modifier = Modifier.weight(1f),
                            enabled = !state.isLoggingIn,
                        )
                        // Cancel stays enabled during a running login and only calls onBack.
                        SecondaryPillButton(
                            text = stringResource(R.string.auth_cancel),
                            onClick = onBack,
                        )
                    }
                }
            }
        }
    }
}
