/*
 * Closed set of two cases, one carrying a whole ParadeEvent and one only an event id, so an
 * exhaustive when needs no else branch.
 */
package app.brineria.android.ui.events

import app.brineria.android.data.model.ParadeEvent

sealed interface EventsConfirm {
    data class DeleteEvent(val event: ParadeEvent) : EventsConfirm
    data class DeletePermit(val eventId: String) : EventsConfirm
}
