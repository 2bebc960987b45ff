/*
 * Adapts EventsViewModel.deleteEvent to a plain (String) -> Unit function value.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel

internal class DeleteEventRef(private val receiver: EventsViewModel) : (String) -> Unit {
    override fun invoke(eventId: String) {
        receiver.deleteEvent(eventId)
    }
}
