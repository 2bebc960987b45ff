/*
 * Forwards the end value to setEnd on a bound EventsViewModel; unlike the start setter, its
 * function type accepts null and passes it on.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetEndFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "setEnd",
    "setEnd(Ljava/lang/String;)V",
    0,
),
    Function1<String?, Any?> {
    override fun invoke(end: String?) = (receiver as EventsViewModel).setEnd(end)
}
