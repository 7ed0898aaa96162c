/*
 * Manages drafts, exposing all drafts and the current one as StateFlows. Callers can set, save,
 * delete, clear or copy drafts, and copy defaults to the current draft's value.
 */
package app.media.gallery

import com.fenriro.sdk.core.data.Draft
import kotlinx.coroutines.flow.StateFlow

interface DraftManager : BaseDraftManager {

    fun copy(draft: Draft = currentDraftFlow.value, overwriteCover: Boolean = false): Draft

    val draftsFlow: StateFlow<List<Draft>>

    fun getCurrentDraft(): Draft

    val currentDraftFlow: StateFlow<Draft>

    fun clear()

    fun setCurrentDraft(draft: Draft, update: Boolean = false, notifyObservers: Boolean = true)
    fun saveDraft(draft: Draft)
    fun deleteDraft(draft: Draft)
}
