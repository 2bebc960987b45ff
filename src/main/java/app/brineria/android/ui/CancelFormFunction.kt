/*
 * Exposes a bound EventsViewModel's cancelForm as a no-argument function that forwards each call
 * and returns nothing.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class CancelFormFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    EventsViewModel::class.java,
    "cancelForm",
    "cancelForm()V",
    0,
),
    Function0<Any?> {
    override fun invoke() = (receiver as EventsViewModel).cancelForm()
}
