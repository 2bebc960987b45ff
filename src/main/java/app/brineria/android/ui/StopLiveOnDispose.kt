/*
 * Serves as a DisposableEffect result, calling stopLive on the view model whenever the effect is
 * disposed or restarted.
 */
package app.brineria.android.ui

import androidx.compose.runtime.DisposableEffectResult
import app.brineria.android.ui.parade.ParadeViewModel

class StopLiveOnDispose(
    private val paradeViewModel: ParadeViewModel,
) : DisposableEffectResult {
    override fun dispose() = paradeViewModel.stopLive()
}
