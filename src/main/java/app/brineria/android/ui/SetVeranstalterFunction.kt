/*
 * Wraps a bound EventsViewModel so that an organizer string can be passed to a one-argument
 * function, which calls setVeranstalter with it unchanged.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetVeranstalterFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "setVeranstalter",
    "setVeranstalter(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    override fun invoke(organizer: String) = (receiver as EventsViewModel).setVeranstalter(organizer)
}
