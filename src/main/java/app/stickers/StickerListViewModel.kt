/*
 * Keeps a sticker list fed by paged remote searches and exposes it, plus load errors, as LiveData.
 * A search at offset zero cancels running work and restarts the list. Later pages append to the
 * list, and isLoadingMore blocks overlapping page loads. Each request shows one trailing Loading
 * entry, which applyResponse or finishLoading removes.
 */
package app.stickers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.editor.Sticker
import app.editor.StickerPaginationResult
import app.editor.EffectSearchResult as StickerResponse
import app.editor2.EditorError
import app.editor2.EffectRemoteSource
import app.effects.BaseViewModel
import app.render.AppDispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StickerListViewModel(
    private val stickerLoader: EffectRemoteSource,
    private val taskDelayMs: Long
) : BaseViewModel() {

    companion object {
        private const val SEARCH_TERM_DEF =""
        private const val MORE_ITEMS_THRESHOLD = 10
        private const val INITIAL_OFFSET=0
    }
    private var isLoadingMore = false
    val stickerState = MutableLiveData<List<StickerState>>()
    val loadError = MutableLiveData<EditorError>()
    /**
     * Pagination of the last non-empty response; stays null until one arrives.
     */
    private var stickerPaginationResult: StickerPaginationResult? = null

    init {
        loadStickers()
    }

    fun loadMoreIfNeeded(
        searchTerm: String,
        currentIndex: Int
    ) {
        // The next page starts after the items already fetched, e.g. offset 0 and count 20 give
        // 20; with no response yet, both this and the total are 0, so nothing more loads.
        val nextOffset = stickerPaginationResult?.run {
            offset + count
        } ?: INITIAL_OFFSET
        val availableItemCount = (stickerPaginationResult?.totalCount ?: INITIAL_OFFSET)
        if (isLoadNeeded(currentIndex, nextOffset, availableItemCount)) {
            loadStickers(
                searchTerm,
                nextOffset
            )
        }
    }

    private fun isLoadNeeded(
        currentIndex: Int,
        nextOffset: Int,
        totalItemCount: Int
    ): Boolean {
        // Index 15, next offset 20, total 50: 25 > 20 and 20 < 50, so a page loads.
        return currentIndex + MORE_ITEMS_THRESHOLD > nextOffset && nextOffset < totalItemCount
    }

    fun loadStickers(
        searchTerm: String = SEARCH_TERM_DEF,
        offset: Int = INITIAL_OFFSET
    ) {
        if(offset==INITIAL_OFFSET) {
            // A new search replaces any running load, so an older request's result is not appended
            // to the fresh list.
            viewModelScope.coroutineContext.cancelChildren()
        } else if(isLoadingMore){
            return
        }
        isLoadingMore=true
        val currentList = if(offset==INITIAL_OFFSET) emptyList() else stickerState.value ?: emptyList()
        if(!currentList.contains(StickerState.Loading)){
            stickerState.value = currentList + StickerState.Loading
        }
        viewModelScope.launch {
            try {
                applyResponse(
                    withContext(AppDispatchers.getIoDispatcher()) {
                        stickerLoader.searchEffects(
                            term = searchTerm,
                            offset = offset
                        )
                    }
                )
            } catch (error: EditorError) {
                // Waits taskDelayMs before reporting the failure and removing the Loading entry.
                delay(taskDelayMs)
                finishLoading(
                    error
                )
            }
        }
    }

    private fun finishLoading(error: EditorError) {
        val list = (stickerState.value ?: emptyList()) - StickerState.Loading
        stickerState.value = list
        // With items already shown, the failure is reported as Timeout; on an empty list the
        // original error is passed on.
        val status =   if (list.isNotEmpty()) { EditorError.Timeout } else { error }
        loadError.postValue(status)
        isLoadingMore = false
    }

    private fun applyResponse(response: StickerResponse) {
        // An empty page counts as Canceled and leaves the stored pagination unchanged.
        if(response.stickers.isEmpty()) { finishLoading(EditorError.Canceled); return }
        stickerPaginationResult = response.pagination
        val list = (stickerState.value ?: emptyList()) -StickerState.Loading
        stickerState.value = list+ response.stickers.toItems()
        isLoadingMore = false
    }

    private fun List<Sticker>.toItems():List<StickerState.Success> = map {
            StickerState.Success(it)
    }
}
