/*
 * Adapts EventsViewModel.viewPermit to a (String) -> Unit function value.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel

internal class ViewPermitRef(private val receiver: EventsViewModel) : (String) -> Unit {
    override fun invoke(eventId: String) {
        receiver.viewPermit(eventId)
    }
}
