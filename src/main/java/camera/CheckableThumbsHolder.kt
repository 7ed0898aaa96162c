/*
 * Holds a camera thumbnail strip: an Empty placeholder followed by the provider's resources, with
 * at most one selected resource. After each change it republishes the whole list as MediaItem
 * values through thumbsLiveData. prepareResources fills the list and must run first, or select and
 * toggleSelection publish an empty list. Every change runs under one mutex on the injected
 * dispatcher.
 */
package camera

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.android.buildResourceUri
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import gallery.GalleryProvider
import items.MediaItem
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CheckableThumbsHolder(
    private val context: Context,
    private val simpleMediaDataProvider: GalleryProvider,
    private val emptyThumbRes: Int,
    private val dispatcher: CoroutineDispatcher
) {
    /**
     * Assigned through value rather than postValue, so the dispatcher must run on the main thread,
     * as LiveData requires.
     */
    val thumbsLiveData = MutableLiveData<List<MediaItem>>()
    var selectedResource: SimpleGalleryResource? = null
        private set

    private val thumbs = mutableListOf<SimpleGalleryResource>()
    private val mutex = Mutex()

    /**
     * Created on first use; the unsynchronized lazy mode relies on every access happening inside
     * the mutex.
     */
    private val emptyResource: Empty by lazy(LazyThreadSafetyMode.NONE) {
        Empty(context.buildResourceUri(emptyThumbRes))
    }

    /**
     * Selection is matched by source uri rather than by instance equality.
     */
    private fun buildItems(galleryResources: List<SimpleGalleryResource>): List<MediaItem> {
        return galleryResources.map { resource ->
            MediaItem(
                resource,
                resource.sourceUri == selectedResource?.sourceUri,
                resource is Empty
            )
        }
    }

    private fun publish(
        galleryResources: List<SimpleGalleryResource>
    ) {
        thumbsLiveData.value = buildItems(galleryResources)
    }

    suspend fun prepareResources() {
        mutex.withLock {
            withContext(dispatcher) {
                val res = simpleMediaDataProvider.resources
                // A selection missing from the refreshed list (checked with equals) falls back to
                // the placeholder, so something is always selected after this call.
                if (selectedResource == null || !res.contains(selectedResource)) {
                    selectedResource = emptyResource
                }

                thumbs.clear()
                // The placeholder always sits at index 0, ahead of the provider's items.
                thumbs.add(emptyResource)
                thumbs.addAll(res)

                publish(thumbs)
            }
        }
    }

    suspend fun select(resource: SimpleGalleryResource) {
        mutex.withLock {
            withContext(dispatcher) {
                selectedResource = resource
                publish(thumbs)
            }
        }
    }

    suspend fun toggleSelection(resource: SimpleGalleryResource) {
        mutex.withLock {
            withContext(dispatcher) {
                // Toggling the selected resource again falls back to the empty thumb
                selectedResource = if (selectedResource == resource
                    && selectedResource != emptyResource
                ) {
                    emptyResource
                } else {
                    // Toggling the placeholder while it is selected lands here and keeps it
                    // selected.
                    resource
                }

                publish(thumbs)
            }
        }
    }
}
