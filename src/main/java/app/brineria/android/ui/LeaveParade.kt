/*
 * Wraps leaving the parade as a no-argument callback for UI.
 */
package app.brineria.android.ui

import app.brineria.android.ui.parade.ParadeViewModel

internal fun leaveParade(paradeViewModel: ParadeViewModel): () -> Unit = { paradeViewModel.leaveParade() }
