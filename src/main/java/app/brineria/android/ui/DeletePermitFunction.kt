/*
 * Binds an EventsViewModel so that an event id can be passed around as a plain one-argument
 * function that calls deletePermit.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeletePermitFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "deletePermit",
    "deletePermit(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    /**
     * The call returns Unit, which matches the V return in the signature string.
     */
    override fun invoke(eventId: String) = (receiver as EventsViewModel).deletePermit(eventId)
}
