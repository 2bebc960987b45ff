/*
 * Exposes EventsViewModel.uploadPermit as a four-argument function value, forwarding all arguments
 * unchanged and in order.
 */
package app.brineria.android.ui

import app.brineria.android.ui.events.EventsViewModel

internal class UploadPermitRef(private val receiver: EventsViewModel) : (String, ByteArray, String, String) -> Unit {
    override fun invoke(
        p1: String,
        p2: ByteArray,
        p3: String,
        p4: String,
    ) {
        receiver.uploadPermit(p1, p2, p3, p4)
    }
}
