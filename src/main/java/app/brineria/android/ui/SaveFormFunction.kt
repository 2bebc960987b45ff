/*
 * Exposes a bound EventsViewModel's saveForm as a no-argument function, so form saving can be
 * triggered without holding the view model.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SaveFormFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    EventsViewModel::class.java,
    "saveForm",
    "saveForm()V",
    0,
),
    Function0<Any?> {
    override fun invoke() = (receiver as EventsViewModel).saveForm()
}
