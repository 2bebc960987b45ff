/*
 * Exposes EventsViewModel.uploadPermit as a four-argument function value, forwarding all arguments
 * unchanged and in order.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel

internal class UploadPermitRef(private val receiver: EventsViewModel) : (String, ByteArray, String, String) -> Unit {
    override fun invoke(
        eventId: String,
        fileBytes: ByteArray,
        fileName: String,
        contentType: String,
    ) {
        receiver.uploadPermit(eventId, fileBytes, fileName, contentType)
    }
}
