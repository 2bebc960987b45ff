/*
 * Lets an event id be passed to a fixed EventsViewModel's generateUploadLink through a plain
 * one-argument function, with the view model bound when the object is built.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class GenerateUploadLinkFunction(
    receiver: EventsViewModel,
) : FunctionReferenceImpl(
    1,
    receiver,
    EventsViewModel::class.java,
    "generateUploadLink",
    "generateUploadLink(Ljava/lang/String;)V",
    0,
),
    Function1<String, Any?> {
    override fun invoke(eventId: String) = (receiver as EventsViewModel).generateUploadLink(eventId)
}
