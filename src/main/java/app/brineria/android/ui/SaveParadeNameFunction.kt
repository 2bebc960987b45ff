/*
 * Exposes a bound EventsViewModel's saveParadeName as a no-argument function; the arity 0 and the
 * ()V signature describe it for reflection.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SaveParadeNameFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    EventsViewModel::class.java,
    "saveParadeName",
    "saveParadeName()V",
    0,
),
    Function0<Any?> {
    override fun invoke() = (receiver as EventsViewModel).saveParadeName()
}
