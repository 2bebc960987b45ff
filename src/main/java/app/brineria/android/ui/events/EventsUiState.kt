package app.brineria.android.ui.events

import app.brineria.android.data.model.ParadeEvent

/**
 * isLoggedIn stays null until the login state is known, so "unknown" is kept apart from "logged
 * out".
 */
data class EventsUiState(
    val isLoggedIn: Boolean? = null,
    val events: List<ParadeEvent> = emptyList(),
    val isLoading: Boolean = false,
    val isFormVisible: Boolean = false,
    val editingId: String? = null,
    val form: EventFormState = EventFormState(),
    val isSaving: Boolean = false,
    val uploadingFor: String? = null,
    val permitUrl: String? = null,
    val paradeName: String? = null,
    /** Editing value of the parade name. */
    val nameInput: String = "",
    val isSavingName: Boolean = false,
    /** Event whose upload link is currently being generated. */
    val generatingLinkFor: String? = null,
    /** The active upload link plus its event id. */
    val uploadLink: UploadLinkUi? = null,
    val error: String? = null,
) {
    /**
     * The name can only be saved when the trimmed input is non-blank and differs from the stored
     * name, and no save is running; "Foo " against "Foo" gives false.
     */
    val canSaveName: Boolean
        get() = nameInput.isNotBlank() &&
            nameInput.trim() != paradeName &&
            !isSavingName
}
