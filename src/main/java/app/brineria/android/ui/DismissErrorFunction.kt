/*
 * Turns a bound EventsViewModel's dismissError into a no-argument function, and each invoke call
 * forwards straight to it with no result.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissErrorFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    EventsViewModel::class.java,
    "dismissError",
    "dismissError()V",
    0,
),
    Function0<Any?> {
    override fun invoke() = (receiver as EventsViewModel).dismissError()
}
