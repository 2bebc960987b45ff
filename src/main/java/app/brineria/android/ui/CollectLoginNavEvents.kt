/*
 * Collects the login view model's navigation events and hands each one to a LoginNavCollector
 * bound to this controller.
 */
package app.brineria.android.ui

import androidx.navigation.NavHostController

import app.brineria.android.ui.login.LoginViewModel

internal suspend fun collectLoginNavEvents(viewModel: LoginViewModel, navController: NavHostController) {
    viewModel.navEvents.collect(LoginNavCollector(navController))
}
