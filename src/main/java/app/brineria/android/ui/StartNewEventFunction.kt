/*
 * Holds an EventsViewModel and exposes its startNewEvent as a no-argument function, so the action
 * can be passed on without the view model.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class StartNewEventFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    EventsViewModel::class.java,
    "startNewEvent",
    "startNewEvent()V",
    0,
),
    Function0<Any?> {
    override fun invoke() = (receiver as EventsViewModel).startNewEvent()
}
