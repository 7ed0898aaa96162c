/*
 * Loads gallery images and videos for a request mode and media type, merges them into a master
 * list, and publishes one album's view of that list through result. loadMedia fetches on
 * galleryDispatcher, merges into resources, publishes via updateContent and then starts
 * validateResources. Validation checks unvalidated entries in the background and writes each
 * result back on the main thread, both to resources and to the published list. Validation reads
 * the published Content list rather than resources, so a load must publish before validating.
 * getResourceSize measures a single item on its own, swapping width and height for 90 or 270
 * degree rotation.
 */
package app.gallery3

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.android.openReadDescriptor
import app.gallery.GalleryAlbum
import app.gallery.GalleryResource
import app.gallery.ImageGalleryResource
import app.gallery.VideoGalleryResource
import gallery2.MediaRepository
import app.gallery2.toPhotoItems
import app.gallery2.toVideoItems
import app.media.gallery.UriValidator
import app.media.gallery.VideoMetadataReader
import app.media2.MediaRequestMode
import app.media2.Vibrating
import app.preview.PreviewHandler
import app.render.AppDispatchers
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import gallery.GalleryProvider

class GalleryViewModel(
    private val context: Context,
    private val galleryMediaLoader: MediaRepository,
    private val simpleMediaDataProvider: GalleryProvider,
    private val galleryDispatcher: CoroutineDispatcher,
    private val imageValidator: UriValidator,
    private val videoValidator: UriValidator,
    private val vibrationManager: Vibrating,
    private val previewHandler: PreviewHandler,
) : ViewModel() {

    private val resultLiveData = MutableLiveData<GalleryResult>()
    val result: LiveData<GalleryResult> = resultLiveData

    /**
     * Master list across all albums; updateContent filters it by album, and validation results are
     * written back into it by content URI.
     */
    var resources = mutableListOf<GalleryResource>()
    var visibleResources: List<GalleryResource> = mutableListOf()
    /**
     * The list from the last applied load; it is null before the first load, so the first
     * loadMedia always passes the change check.
     */
    var filteredResources: List<GalleryResource>? = null
    /**
     * How many unvalidated items an unranged validation pass takes; it stays 16 until
     * setThumbnailSize is called.
     */
    private var thumbnailSize = 16
    /**
     * Each new validateResources or loadMedia call cancels the job stored here, so only the latest
     * one of each keeps running.
     */
    private var validateJob: Job? = null
    private var loadJob: Job? = null
    /**
     * The album applied by the last load; updateContent compares against it before loadMedia
     * overwrites it.
     */
    private var selectedAlbum : GalleryAlbum? = null

    /**
     * Prefers dimensions read from the file and falls back to the resource's stored width and
     * height when reading fails or the type is neither video nor image.
     */
    fun getResourceSize(resource: GalleryResource): Size {
        val contextCloned = context

        val measured: Size? = when (resource) {
            is VideoGalleryResource -> runCatching {
                VideoMetadataReader.open(contextCloned, resource.contentUri)?.use { reader ->
                    val degrees = reader.rotation
                    // A zero dimension from the metadata falls back to the one stored on the resource
                    val width = reader.videoWidth.takeIf { it != 0 } ?: resource.width
                    val height = reader.videoHeight.takeIf { it != 0 } ?: resource.height

                    if (degrees == 90 || degrees == 270) Size(height, width)
                    else {
                        Size(width, height)
                    }
                }
            }.getOrNull()

            is ImageGalleryResource -> runCatching {
                contextCloned.openReadDescriptor(resource.contentUri)?.use { fileDescriptor ->
                    val bitmapOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFileDescriptor(fileDescriptor.fileDescriptor, null, bitmapOptions)

                    // Bounds stay -1 when the header can't be decoded; returning null from use
                    // sends the image to the stored-size fallback.
                    val invalid = (bitmapOptions.outHeight == -1 || bitmapOptions.outWidth == -1)
                    if (invalid) {
                        return@use null
                    }

                    // Orientation is read through a second descriptor; if that open returns null,
                    // degrees is null, neither case matches, and the size stays unswapped.
                    val degrees = contextCloned.openReadDescriptor(resource.contentUri)?.use { fd ->
                        ExifInterface(fd.fileDescriptor).rotationDegrees
                    }

                    if (degrees == 90 || degrees == 270) Size(bitmapOptions.outHeight, bitmapOptions.outWidth) else Size(
                        bitmapOptions.outWidth,
                        bitmapOptions.outHeight,
                    )
                }
            }.getOrNull()

            else -> null
        }

        // Exceptions are turned into null by runCatching, so a failing reader also ends up here.
        return measured ?: Size(resource.width, resource.height)
    }

    /**
     * NORMAL and ADD_TO_TRIMMER read from the repository, while FEATURE_BACKGROUND converts the
     * provider's resources.
     */
    private fun imagesForMode(mode: MediaRequestMode): List<ImageGalleryResource> = when (mode) {
        MediaRequestMode.NORMAL,
        MediaRequestMode.ADD_TO_TRIMMER -> galleryMediaLoader.listImages()
        MediaRequestMode.FEATURE_BACKGROUND -> simpleMediaDataProvider.resources.toPhotoItems()
    }

    private fun videosForMode(mode: MediaRequestMode): List<VideoGalleryResource> = when (mode) {
        MediaRequestMode.NORMAL,
        MediaRequestMode.ADD_TO_TRIMMER -> galleryMediaLoader.listVideos()
        MediaRequestMode.FEATURE_BACKGROUND -> simpleMediaDataProvider.resources.toVideoItems()
    }

    /**
     * Rebuilds the published list with the entry of the same URI swapped in, and publishes it with
     * isAlbumChanged false so the view is not treated as a new album.
     */
    private fun replaceResource(resource: GalleryResource) {
        val newPictures = currentResources().map {
            if (it.contentUri == resource.contentUri) resource else it
        }

        resultLiveData.value = GalleryResult.Content(false, newPictures)
    }

    /**
     * Updates only the first matching entry; if no entry has that URI, resources is left
     * unchanged.
     */
    private fun updateResource(resource: GalleryResource) {
        val index = resources.indexOfFirst { it.contentUri == resource.contentUri }

        if (index >= 0) {
            resources[index] = resource
        }
    }

    private suspend fun validate(items: List<GalleryResource>) {
        // Items are validated one by one, and each result is published at once; an unknown
        // resource type throws and stops the remaining items.
        items.forEach { resource ->
            val updated = when (resource) {
                is VideoGalleryResource -> resource.copy(validationResult = videoValidator.validate(resource.contentUri))
                is ImageGalleryResource -> resource.copy(validationResult = imageValidator.validate(resource.contentUri))
                else -> error("unknown gallery resource type")
            }

            // LiveData values must be set on the main thread, and the shared list is updated there
            // as well.
            withContext(Dispatchers.Main) {
                updateResource(updated)
                replaceResource(updated)
            }
        }
    }

    /**
     * A ParentAlbum shows every resource and a ChildAlbum only those whose album equals its title;
     * an empty result publishes Empty.
     */
    private fun updateContent(album: GalleryAlbum) {
        val newList = mutableListOf<GalleryResource>()

        when (album) {
            is GalleryAlbum.ParentAlbum -> newList.addAll(resources)
            is GalleryAlbum.ChildAlbum -> newList.addAll(resources.filter { it.album == album.title })
        }

        if (newList.isEmpty()) resultLiveData.value = GalleryResult.Empty
        else resultLiveData.value = GalleryResult.Content(selectedAlbum != album, newList)
    }

    /**
     * Returns an empty list before the first publish or while Empty is shown, so validation then
     * finds nothing.
     */
    private fun currentResources(): List<GalleryResource> = when (val state = resultLiveData.value) {
        is GalleryResult.Content -> state.picturesList
        else -> emptyList()
    }

    fun isPreviewAvailable() = previewHandler.isReady()

    fun loadMedia(mode: MediaRequestMode, galleryMediaType: MediaSelectionType, selectedAlbum: GalleryAlbum) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch(EmptyCoroutineContext) {
            val newResourceItemList = withContext(galleryDispatcher) {
                when (galleryMediaType) {
                    MediaSelectionType.VIDEO -> videosForMode(mode)
                    MediaSelectionType.IMAGE -> imagesForMode(mode)
                    else -> galleryMediaLoader.listMedia(galleryMediaType.mediaTypes)
                }
            }

            // Nothing is republished when the loaded list equals the last one and the album is
            // unchanged.
            if (newResourceItemList != filteredResources || this@GalleryViewModel.selectedAlbum != selectedAlbum) {
                filteredResources = newResourceItemList
                val filteredUris = newResourceItemList.map { it.contentUri }.toSet()
                // Holds the old entries whose URI no longer appears in the new load; they are
                // removed below.
                visibleResources = resources.filter { it.contentUri !in filteredUris }
                val newSet = newResourceItemList.toSet()
                val oldSet = resources.toSet()
                // Sets compare whole objects, so an old [A, B] and a new [B, C] give added {C},
                // removed [A] and resources [C, B].
                val added = newSet - oldSet
                // New items first, then the known ones, without those that left the loaded list
                resources = (added + oldSet + newSet - visibleResources).toMutableList()
                // updateContent runs before selectedAlbum is overwritten, so isAlbumChanged
                // compares with the previous album; validation runs after publishing because it
                // reads the published list.
                updateContent(selectedAlbum)
                validateResources(null)
                this@GalleryViewModel.selectedAlbum = selectedAlbum
            }
        }
    }

    fun setThumbnailSize(imageSize: Int) {
        // Squares the argument and doubles it, so 4 gives 32 items per unranged validation pass.
        thumbnailSize = imageSize * imageSize * 2
    }

    fun stopPreview() {
        previewHandler.markReady()
    }

    fun validateResources(range: IntRange?) {
        validateJob?.cancel()
        validateJob = viewModelScope.launch(AppDispatchers.getIoDispatcher()) {
            val pictures = currentResources()

            val items = when {
                // A range whose last index lies past the end of the list falls back to the
                // unranged pass; for example 40..60 on 50 items takes the first thumbnailSize
                // unvalidated items.
                range != null && pictures.size > range.last -> pictures.slice(range)
                    .filter { it.validationResult == null }

                else -> pictures.asSequence().filter { it.validationResult == null }.take(thumbnailSize).toList()
            }

            if (items.isNotEmpty()) {
                // Launched as a child, so validateJob completes only after validation ends, and
                // the completion handler below waits for it.
                launch { validate(items) }
            }
        }
        // After a ranged pass, the rest of the list is validated as well
        if (range != null) {
            // A cancelled pass completes with a cause, so a superseded ranged pass does not start
            // a follow-up full pass.
            validateJob?.invokeOnCompletion { cause ->
                if (cause == null) {
                    validateResources(null)
                }
            }
        }
    }

    fun vibrate() {
        vibrationManager.vibrate(2L)
    }

    sealed class GalleryResult {
        /**
         * isAlbumChanged is true only when a load switched albums; updates made by validation
         * always publish false.
         */
        data class Content(val isAlbumChanged: Boolean, val picturesList: List<GalleryResource>) : GalleryResult()
        object Empty : GalleryResult()
    }

    companion object {
    }
}
