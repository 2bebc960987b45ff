/*
 * Binds an EventsViewModel and forwards a ParadeEvent to its startEdit; the signature string names
 * the ParadeEvent class, so it must match that type's package.
 */
package app.brineria.android.ui

import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class StartEditFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "startEdit",
    "startEdit(Lapp/brineria/android/data/model/ParadeEvent;)V",
    0,
),
    Function1<ParadeEvent, Any?> {
    override fun invoke(event: ParadeEvent) = (receiver as EventsViewModel).startEdit(event)
}
