/*
 * Wraps the view model's tracking toggle as a no-argument UI callback.
 */
package app.brineria.android.ui

import app.brineria.android.ui.parade.ParadeViewModel

internal fun toggleTracking(paradeViewModel: ParadeViewModel): () -> Unit = { paradeViewModel.toggleTracking() }
