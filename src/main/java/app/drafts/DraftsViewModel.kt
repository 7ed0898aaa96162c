package app.drafts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import app.media.gallery.DraftManager
import app.media.gallery.DraftsHelper
import app.ui.Event
import app.ui.PopupFactory
import com.fenriro.sdk.core.data.Draft

/**
 * Drafts screen state: the saved drafts and the one-shot requests made on them.
 */
class DraftsViewModel(
    private val popupFactory: PopupFactory,
    private val draftsHelper: DraftsHelper,
    private val draftManager: DraftManager
) : ViewModel() {

    sealed class DraftState {
        /** The draft was picked for removal. */
        data class DraftSelected(val draft: Draft) : DraftState()

        /** The draft was picked to be opened. */
        data class DraftMenuRequested(val draft: Draft) : DraftState()
    }

    private val draftState = MutableLiveData<Event<DraftState>>()

    fun drafts(): LiveData<List<Draft>> = draftsHelper.draftsFlow.asLiveData()

    fun draftState(): LiveData<Event<DraftState>> = draftState

    fun popupFactory(): PopupFactory = popupFactory

    fun onDraftClicked(draft: Draft) {
        draftState.value = Event(DraftState.DraftMenuRequested(draft))
    }

    fun onDraftOptionTwo(draft: Draft) {
        draftState.value = Event(DraftState.DraftSelected(draft))
    }

    // DraftManager.saveDraft takes the draft off the list and deletes its directory.
    fun removeDraft(draft: Draft) {
        draftManager.saveDraft(draft)
    }
}
