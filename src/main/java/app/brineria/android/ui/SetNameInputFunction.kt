/*
 * Packages EventsViewModel.setNameInput as a bound one-argument function, so callers pass only the
 * typed name and never hold the view model themselves.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SetNameInputFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "setNameInput",
    "setNameInput(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    override fun invoke(name: String) = (receiver as EventsViewModel).setNameInput(name)
}
