/*
 * Publishes the manager's drafts without the current one, newest first, and recomputes that list
 * whenever either the list or the current draft changes.
 */
package app.draft

import android.content.Context
import com.fenriro.sdk.core.data.Draft
import app.media.gallery.DraftManager
import app.media.gallery.DraftsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class DraftsHelperImpl(
    private val context: Context,
    private val draftManager: DraftManager
) : DraftsHelper {

    private class DraftCreatedDescComparator : Comparator<Draft> {

        /**
         * Compares the arguments in reverse order, which sorts newest first.
         */
        override fun compare(old: Draft, new: Draft) = new.creationTimestampMs.compareTo(old.creationTimestampMs)
    }

    private fun List<Draft>.filterDrafts(selected: Draft): List<Draft> {
        return filter { !it.isSameCreationTime(selected) }
            .sortedWith(DraftCreatedDescComparator())
    }

    /**
     * Starts eagerly on the Default dispatcher. Its initial value is computed right away, so
     * readers see the filtered list before combine emits for the first time.
     */
    override val draftsFlow = draftManager.draftsFlow
        .combine(draftManager.currentDraftFlow) { list, selected ->
            list.filterDrafts(selected)
        }
        .stateIn(
            scope = CoroutineScope(Dispatchers.Default),
            started = SharingStarted.Eagerly,
            initialValue = draftManager.draftsFlow.value.filterDrafts(draftManager.currentDraftFlow.value)
        )
}
