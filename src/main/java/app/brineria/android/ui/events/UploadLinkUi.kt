package app.brineria.android.ui.events

/** The active upload link plus its event id. */
data class UploadLinkUi(
    val eventId: String,
    val url: String,
)
