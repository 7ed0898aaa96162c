/*
 * Holds gallery state shared by the pager's pages: the album list, the chosen album, and an
 * ordered list of selected resources. Albums load on the IO dispatcher and are posted on the main
 * thread. The first load picks the largest album unless one is already chosen. toggleSelection and
 * clearSelections change the selection and republish it as 1-based IndexedMedia, and a toggle that
 * would pass maxSelection emits an event instead. saveSelections and restoreSelections keep one
 * snapshot per MediaRequestMode, so setMode must be called first to address the right slot.
 */
package app.gallery3

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.gallery.GalleryAlbum
import app.gallery.GalleryResource
import app.media2.MediaRequestMode
import app.preview.PreviewHandler
import app.ui.Event
import com.fenriro.sdk.core.media.MediaType
import gallery2.MediaRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryPagerViewModel(
    private val galleryMediaLoader: MediaRepository,
    private val previewHandler: PreviewHandler,
) : ViewModel() {

    /**
     * LiveData of media albums
     */
    private val albums: MutableLiveData<List<GalleryAlbum>> = MutableLiveData(emptyList())

    /**
     * LiveData of currently selected album in gallery view.
     *
     * No selected album on app start
     */
    private val selectedAlbum: MutableLiveData<GalleryAlbum> = MutableLiveData()

    val selectedAlbumLive: LiveData<GalleryAlbum> = selectedAlbum

    /**
     * Saved selections for certain launches depending on selection mode
     */
    private val selectionsByParent: MutableMap<MediaRequestMode, List<GalleryResource>> =
        mutableMapOf()

    /**
     * List of currently selected media items
     */
    val selectedItems: MutableList<GalleryResource> = mutableListOf()

    /**
     * Republished after every change to selectedItems, each item paired with its position in
     * selection order.
     */
    private val selectedItemsWithIndex = MutableLiveData<List<IndexedMedia>>()

    /**
     * Carries the limit that was hit whenever a toggle would exceed maxSelection.
     */
    private val maxSelectionEvent = MutableLiveData<Event<Int>>()

    /**
     * Max available item to select
     */
    private var maxSelection = Int.MAX_VALUE

    /**
     * Current selection mode
     */
    private var mode = MediaRequestMode.NORMAL

    val albumsLive: LiveData<List<GalleryAlbum>>
        get() = albums

    val selectedItemsWithIndexLive: LiveData<List<IndexedMedia>>
        get() = selectedItemsWithIndex

    val maxSelectionEventLive: LiveData<Event<Int>>
        get() = maxSelectionEvent

    fun setMode(mode: MediaRequestMode) {
        this.mode = mode
    }

    /**
     * The [albums] must be ordered by [GalleryAlbum.itemsCount]
     */
    fun prepareMediaData(parentAlbumTitle: String) {
        // Listing runs off the main thread, and the sort puts the album with the most items first,
        // so counts 3, 12, 7 become 12, 7, 3.
        viewModelScope.launch(Dispatchers.IO) {
            val data = galleryMediaLoader.listAlbums(
                parentAlbumTitle = parentAlbumTitle,
                mediaTypes = MediaType.values().toList()
            ).sortedByDescending { it.itemsCount }

            // LiveData.value may only be set on the main thread, hence the switch back.
            withContext(Dispatchers.Main) {
                albums.value = data
                // Keeps an earlier choice across reloads; otherwise it picks the largest album, or
                // stays null when the list is empty.
                selectedAlbum.value = selectedAlbum.value ?: data.firstOrNull()
            }
        }
    }

    fun setMaxSelection(max: Int) {
        maxSelection = max
    }

    /**
     * Null clears everything; otherwise only the given items are removed, and items that are not
     * selected are ignored.
     */
    fun clearSelections(items: List<GalleryResource>?) {
        if (items == null) {
            selectedItems.clear()
        } else {
            items.forEach { item ->
                if (selectedItems.contains(item)) {
                    selectedItems.remove(item)
                }
            }
        }
        selectedItemsWithIndex.value = selectedItems.toIndexedItems()
    }

    fun selectAlbum(album: GalleryAlbum) {
        selectedAlbum.value = album
    }

    fun restoreSelections() {
        selectedItems.clear()
        // Replaces the current selection with the snapshot for the current mode, leaving it empty
        // when none was saved.
        selectionsByParent[mode]?.let(selectedItems::addAll)
        selectedItemsWithIndex.value = selectedItems.toIndexedItems()
    }

    fun saveSelections() {
        // Stores a new list, so later toggles do not change the saved snapshot.
        selectionsByParent[mode] = selectedItems.toMutableList()
    }

    fun clearSavedSelections() {
        selectionsByParent.remove(mode)
    }

    fun isPreviewAvailable(): Boolean {
        return previewHandler.isReady()
    }

    fun isItemSelected(item: GalleryResource): Boolean {
        return selectedItems.contains(item)
    }

    fun toggleSelection(item: GalleryResource) {
        if (selectedItems.contains(item)) {
            selectedItems.remove(item)
            selectedItemsWithIndex.value = selectedItems.toIndexedItems()
        } else {
            // With maxSelection 3 and three items chosen, 3 + 1 > 3, so the item is refused and
            // the event fires; the default Int.MAX_VALUE sets no practical limit.
            if (selectedItems.size + 1 <= maxSelection) {
                selectedItems.add(item)
                selectedItemsWithIndex.value = selectedItems.toIndexedItems()
            } else {
                maxSelectionEvent.value = Event(maxSelection)
            }
        }
    }

    /**
     * Positions start at 1, and removing an item renumbers every item after it.
     */
    private fun List<GalleryResource>.toIndexedItems(): List<IndexedMedia>{
        return mapIndexed { index, media ->
            IndexedMedia(
                media = media,
                index = index + 1
            )
        }
    }
}
