/*
 * Wraps parade deletion as a no-argument callback invoked on demand.
 */
package app.brineria.android.ui

import app.brineria.android.ui.parade.ParadeViewModel

internal fun deleteParade(paradeViewModel: ParadeViewModel): () -> Unit = { paradeViewModel.deleteParade() }
