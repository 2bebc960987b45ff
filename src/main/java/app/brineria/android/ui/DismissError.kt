/*
 * Wraps error dismissal as a no-argument callback for UI handlers.
 */
package app.brineria.android.ui

import app.brineria.android.ui.parade.ParadeViewModel

internal fun dismissError(paradeViewModel: ParadeViewModel): () -> Unit = { paradeViewModel.dismissError() }
