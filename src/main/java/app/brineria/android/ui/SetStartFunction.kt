/*
 * Forwards a start value as a String to setStart on the bound EventsViewModel, presenting that
 * setter as a plain one-argument function.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetStartFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "setStart",
    "setStart(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    override fun invoke(start: String) = (receiver as EventsViewModel).setStart(start)
}
