/*
 * Keeps the screen state for managing one parade's events in a single EventsUiState flow and
 * exposes actions that call AdminRepository and fold each ApiResult back into that state. Loading
 * starts when the session stream reports a login, which fetches the event list and the parade
 * name. Each event change, including rename, save, delete and permit upload or removal, reloads
 * the list on success or stores the error message on failure. Busy fields in the state are checked
 * before a request starts, so a repeated tap while that request runs does nothing.
 */
package app.brineria.android.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.brineria.android.data.api.ApiResult
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.data.repo.AdminRepository
import app.brineria.android.data.store.SessionStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * paradeId scopes every repository call made here, and webBaseUrl is only used as the prefix of
 * generated upload links.
 */
class EventsViewModel(
    private val paradeId: String,
    private val adminRepository: AdminRepository,
    sessionStore: SessionStore,
    // The public web origin used to assemble the shareable upload link.
    private val webBaseUrl: String = "https://webapp.example",
) : ViewModel() {

    /**
     * Every change goes through update with copy, so fields an action does not name keep their
     * current values.
     */
    private val _state = MutableStateFlow(EventsUiState())
    val state: StateFlow<EventsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            sessionStore.authSessionFlow.collect { session ->
                val wasLoggedIn = _state.value.isLoggedIn
                _state.update { it.copy(isLoggedIn = session != null) }
                if (session != null && wasLoggedIn != true) {
                    loadEvents()
                    loadParade()
                }
            }
        }
    }

    fun loadEvents() {
        viewModelScope.launch {
            // On error the previous events list is kept, and a success does not clear an earlier
            // error.
            _state.update { it.copy(isLoading = true) }
            when (val result = adminRepository.getEvents(paradeId)) {
                is ApiResult.Success -> _state.update {
                    it.copy(isLoading = false, events = result.data)
                }
                is ApiResult.Error -> _state.update {
                    it.copy(isLoading = false, error = result.message)
                }
            }
        }
    }

    private fun loadParade() {
        viewModelScope.launch {
            // A failed fetch is dropped silently, leaving paradeName and nameInput unchanged.
            val parade = adminRepository.getParade(paradeId).getOrNull() ?: return@launch
            // nameInput is reset too, so any text typed before the load finishes is overwritten.
            _state.update { it.copy(paradeName = parade.name, nameInput = parade.name) }
        }
    }

    fun setNameInput(value: String) = _state.update { it.copy(nameInput = value) }

    fun saveParadeName() {
        val s = _state.value
        val name = s.nameInput.trim()
        // The name is compared after trimming. For example, an input of "  Foo " with paradeName
        // "Foo" is a no-op, as is an empty input or a save already in flight.
        if (name.isEmpty() || name == s.paradeName || s.isSavingName) return
        viewModelScope.launch {
            _state.update { it.copy(isSavingName = true, error = null) }
            when (val result = adminRepository.updateParade(paradeId, name = name)) {
                is ApiResult.Success -> _state.update {
                    // The name returned by the server is stored rather than the local input,
                    // keeping the field in step with what was saved.
                    it.copy(
                        isSavingName = false,
                        paradeName = result.data.name,
                        nameInput = result.data.name,
                    )
                }
                is ApiResult.Error -> _state.update {
                    it.copy(isSavingName = false, error = result.message)
                }
            }
        }
    }

    fun startNewEvent() {
        // Pre-fill the form from the first listed event, shifted one year forward.
        val basis = _state.value.events.firstOrNull()
        // editingId = null is what makes saveForm take the create path.
        _state.update {
            it.copy(
                isFormVisible = true,
                editingId = null,
                form = if (basis != null) {
                    EventFormState(
                        veranstalter = basis.veranstalter,
                        startIso = plusOneYearIso(basis.startTime),
                        endIso = plusOneYearIso(basis.endTime),
                    )
                } else {
                    EventFormState()
                },
            )
        }
    }

    /**
     * A non-null editingId sends saveForm to updateEvent for this event.
     */
    fun startEdit(event: ParadeEvent) = _state.update {
        it.copy(
            isFormVisible = true,
            editingId = event.id,
            form = EventFormState(
                veranstalter = event.veranstalter,
                startIso = event.startTime,
                endIso = event.endTime,
            ),
        )
    }

    fun cancelForm() = _state.update {
        it.copy(isFormVisible = false, editingId = null, form = EventFormState())
    }

    fun setVeranstalter(value: String) =
        _state.update { it.copy(form = it.form.copy(veranstalter = value)) }

    fun setStart(iso: String) = _state.update { it.copy(form = it.form.copy(startIso = iso)) }

    fun setEnd(iso: String?) = _state.update { it.copy(form = it.form.copy(endIso = iso)) }

    fun saveForm() {
        val s = _state.value
        val form = s.form
        val start = form.startIso
        // The null check on start also lets it pass as non-null to both repository calls.
        if (!form.canSave || start == null || s.isSaving) return
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, error = null) }
            // s and form are read before the launch, so edits made while the request runs are not
            // sent.
            val result = if (s.editingId != null) {
                adminRepository.updateEvent(
                    paradeId, s.editingId,
                    veranstalter = form.veranstalter.trim(),
                    startTime = start,
                    endTime = form.endIso,
                    // Clear the stored end when the form has none.
                    clearEnd = form.endIso == null,
                )
            } else {
                // A new event has no stored end to clear, so a null endIso is passed through as
                // is.
                adminRepository.createEvent(paradeId, form.veranstalter.trim(), start, form.endIso)
            }
            when (result) {
                is ApiResult.Success -> {
                    _state.update {
                        // The form is closed and reset before the reload, so a late list error
                        // does not reopen it.
                        it.copy(isSaving = false, isFormVisible = false, editingId = null, form = EventFormState())
                    }
                    loadEvents()
                }
                is ApiResult.Error -> _state.update { it.copy(isSaving = false, error = result.message) }
            }
        }
    }

    /**
     * No busy flag guards deletion, so repeated taps each send a request.
     */
    fun deleteEvent(eventId: String) {
        viewModelScope.launch {
            when (val result = adminRepository.deleteEvent(paradeId, eventId)) {
                is ApiResult.Success -> loadEvents()
                is ApiResult.Error -> _state.update { it.copy(error = result.message) }
            }
        }
    }

    /** Uploads an Umzugsgenehmigung file for an event. */
    fun uploadPermit(
        eventId: String,
        fileBytes: ByteArray,
        fileName: String,
        contentType: String,
    ) {
        // uploadingFor holds the id of the event being uploaded, so only one upload may run at a
        // time across all events.
        if (_state.value.uploadingFor != null) return
        viewModelScope.launch {
            _state.update { it.copy(uploadingFor = eventId, error = null) }
            when (val result = adminRepository.uploadPermit(paradeId, eventId, fileBytes, fileName, contentType)) {
                is ApiResult.Success -> {
                    _state.update { it.copy(uploadingFor = null) }
                    loadEvents()
                }
                is ApiResult.Error -> _state.update {
                    it.copy(uploadingFor = null, error = result.message)
                }
            }
        }
    }

    /** Fetches a viewing URL for the event's permit. */
    fun viewPermit(eventId: String) {
        viewModelScope.launch {
            when (val result = adminRepository.getPermitUrl(paradeId, eventId)) {
                is ApiResult.Success -> _state.update { it.copy(permitUrl = result.data.url) }
                is ApiResult.Error -> _state.update { it.copy(error = result.message) }
            }
        }
    }

    /**
     * Clears the URL after the UI has handled it, so a later state emission does not carry the
     * same URL again.
     */
    fun consumePermitUrl() = _state.update { it.copy(permitUrl = null) }

    /**
     * Toggles the upload link for the event: generates and shows the
     * shareable link, or collapses it if already shown.
     */
    fun generateUploadLink(eventId: String) {
        val current = _state.value
        // Toggle: collapse if the link for this event is already shown.
        if (current.uploadLink?.eventId == eventId) {
            _state.update { it.copy(uploadLink = null) }
            return
        }
        // A link request in flight for any event blocks new ones. Asking for a different event
        // while a link is shown replaces that link on success.
        if (current.generatingLinkFor != null) return
        viewModelScope.launch {
            _state.update { it.copy(generatingLinkFor = eventId, error = null) }
            when (val result = adminRepository.createUploadLink(paradeId, eventId)) {
                is ApiResult.Success -> _state.update {
                    // trimEnd drops trailing slashes from the base before the path is appended.
                    // For example, base "origin/" with path "/p" gives "origin/p".
                    it.copy(
                        generatingLinkFor = null,
                        uploadLink = UploadLinkUi(
                            eventId = eventId,
                            url = webBaseUrl.trimEnd('/') + result.data.path,
                        ),
                    )
                }
                is ApiResult.Error -> _state.update {
                    it.copy(generatingLinkFor = null, error = result.message)
                }
            }
        }
    }

    /**
     * Like deleteEvent, success only triggers a reload, so the list shows the permit's removal
     * once the reload finishes.
     */
    fun deletePermit(eventId: String) {
        viewModelScope.launch {
            when (val result = adminRepository.deletePermit(paradeId, eventId)) {
                is ApiResult.Success -> loadEvents()
                is ApiResult.Error -> _state.update { it.copy(error = result.message) }
            }
        }
    }

    /**
     * Errors otherwise stay until an action that resets error starts a new request.
     */
    fun dismissError() = _state.update { it.copy(error = null) }
}
