/*
 * Turns login navigation events into back-stack changes. A LoggedIn event pops the current
 * destination and returns to the screen below it.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController

import app.brineria.android.ui.login.LoginNavEvent

import kotlinx.coroutines.flow.FlowCollector

internal class LoginNavCollector(
    private val navController: NavHostController
) : FlowCollector<LoginNavEvent> {
    override suspend fun emit(value: LoginNavEvent) {
        when (value) {
            LoginNavEvent.LoggedIn -> navController.popBackStack()
        }
    }
}
