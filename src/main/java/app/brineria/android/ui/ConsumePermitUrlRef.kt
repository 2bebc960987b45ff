/*
 * Exposes EventsViewModel.consumePermitUrl as a no-argument function value for callers.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel

internal class ConsumePermitUrlRef(private val receiver: EventsViewModel) : () -> Unit {
    override fun invoke() {
        receiver.consumePermitUrl()
    }
}
