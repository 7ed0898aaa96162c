/*
 * Reads images and videos from the device's MediaStore and turns each row into a Picture, Video or
 * Empty gallery resource. The full list is queried newest first and filtered by isValid on each
 * source URI. It stays cached until invalidate or updateCachedResources replaces it. One selection
 * drives both the list query and the latest-URI query: a video clause limited by MIME type and
 * minimum duration, OR'd with an image clause. findResource maps a single content URI on demand
 * and never reads or writes the cache.
 */
package app.media.gallery

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.core.database.getStringOrNull
import app.android.isValid
import app.render.MediaType2
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.media.gallery.Empty
import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.Video
import gallery.GalleryProvider

open class GalleryRepository(
    private val context: Context,
    private val minSourceVideoDuration: Long,
) : Invalidatable, LatestUriSource, GalleryProvider {

    /**
     * Null means not loaded or invalidated; the next read of resources queries MediaStore again.
     */
    private var cachedResources: List<SimpleGalleryResource>? = null

    override val resources: List<SimpleGalleryResource> get() {
        if (cachedResources == null) {
            // Filtering happens once per load, so rows whose sourceUri fails isValid never enter
            // the cache.
            cachedResources = queryMediaResources().filter { it.sourceUri.isValid() }
        }
        return cachedResources!!
    }

    override fun invalidate() {
        cachedResources = null
    }

    /**
     * Returns uri of the latest video or photo in a gallery
     */
    override fun getLatestUri(): Uri? {
        // Rows are sorted by DATE_ADDED descending, so the first row is the newest. A null cursor
        // makes the call return null. The returns inside use still close the cursor.
        return queryMediaIds()?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                // The id is appended to the generic files collection, not the images or videos
                // one, so the same URI form is returned for either type.
                return ContentUris.withAppendedId(filesUri, id)
            } else {
                return null
            }
        }
    }

    override fun findResource(uri: Uri): SimpleGalleryResource {
        // Only content URIs are resolved here; any other scheme, including a null one, throws.
        if (uri.scheme != "content") {
            throw IllegalArgumentException("Wrong uri scheme passed to convert into SimpleGalleryResource")
        }

        // A null type from the resolver becomes an empty string before classification.
        val mimeType = context.contentResolver.getType(uri).orEmpty()
        // The projection matches what the mapper reads: videoFromCursor needs DURATION,
        // pictureFromCursor does not.
        val arrayOfProjection = when (MediaType2.fromMimeType(mimeType)) {
            MediaType2.PICTURE -> IMAGE
            MediaType2.VIDEO -> VIDEO
            else -> emptyArray()
        }

        context.contentResolver.query(uri, arrayOfProjection, null, null, null)?.let { cursor ->
            cursor.use {
                if (cursor.moveToFirst()) {
                    // Only the first row is mapped; returning from inside use still closes the
                    // cursor.
                    return it.resourceFromCursor()
                }
            }
        }

        // Reached when the resolver returns no cursor or the cursor has no row.
        return Empty()
    }

    private fun queryMediaResources(): List<SimpleGalleryResource> {
        val selection = buildMediaTypeSelection(listOf(MediaType.Image, MediaType.Video))
        // The VIDEO projection is used for every row because it holds all the columns that both
        // pictureFromCursor and videoFromCursor read.
        val cursor: Cursor? = context.contentResolver.query(
            filesUri,
            VIDEO,
            selection,
            null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} $DESCEND"
        )
        // A null cursor yields an empty list. Mapping runs to completion before the cursor is
        // closed on the next line.
        val resources = mapCursorRows(cursor) {
            it.resourceFromCursor()
        }
        cursor?.close()
        return resources
    }

    private fun queryMediaIds(): Cursor? {
        val selection = buildMediaTypeSelection(listOf(MediaType.Image, MediaType.Video))
        return context.contentResolver.query(
            filesUri,
            ID_AND_DATE_ADDED,
            selection,
            null,
            "${MediaStore.Files.FileColumns.DATE_ADDED} $DESCEND"
        )
    }

    private fun Cursor.pictureFromCursor(): Picture {
        // Example: id 42 named a.jpg gives an images URI ending in /42 and the name 42-a.jpg.
        // Without a display name, the last path segment is used, giving 42-42. A missing bucket
        // name becomes an empty folder.
        val id = getLong(getColumnIndex(MediaStore.Files.FileColumns._ID))
        val contentUri = ContentUris.withAppendedId(imagesUri, id)
        val folder = getStringOrNull(getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)).orEmpty()
        val displayName = getStringOrNull(getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)) ?: contentUri.lastPathSegment
        return Picture(
            contentUri,
            "$id-$displayName",
            folder
        )
    }

    /**
     * Transforms cursor to correct [SimpleGalleryResource] instance
     */
    private fun Cursor.resourceFromCursor(): SimpleGalleryResource {
        // A null MIME type, or one classified as neither picture nor video, produces Empty.
        val mimeType = getString(getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)) ?: return Empty()
        return when (MediaType2.fromMimeType(mimeType)) {
            MediaType2.PICTURE -> pictureFromCursor()
            MediaType2.VIDEO -> videoFromCursor()
            else -> Empty()
        }
    }

    private fun Cursor.videoFromCursor(): Video {
        val id = getLong(getColumnIndex(MediaStore.Files.FileColumns._ID))
        // Uses the same id-and-name scheme as pictureFromCursor, but builds the URI under the
        // videos collection.
        val contentUri = ContentUris.withAppendedId(videosUri, id)
        val folder = getStringOrNull(getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)).orEmpty()
        val displayName =
            getStringOrNull(getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)) ?: contentUri.lastPathSegment
        // Duration is read as text and parsed; a null or non-numeric value becomes 0.
        val duration = getStringOrNull(getColumnIndex(MediaStore.Files.FileColumns.DURATION))?.toLongOrNull() ?: 0L
        return Video(
            contentUri,
            "$id-$displayName",
            folder,
            duration
        )
    }

    /**
     * Builds SQL selection for specific list of [MediaType]
     */
    protected fun buildMediaTypeSelection(mediaTypes: Collection<MediaType>): String {
        // Example with both types and minSourceVideoDuration 3000: ((mime_type='video/mp4' OR
        // mime_type='video/avc' OR mime_type='video/quicktime') AND duration >= 3000) OR
        // media_type = 1. An empty collection gives an empty string, and a selection without Image
        // holds only the video clause.
        val selection = StringBuilder()
        if (mediaTypes.contains(MediaType.Video)) {
            selection.append(buildVideoSelection())
        }
        if (mediaTypes.contains(MediaType.Image)) {
            // The separator is added only after a video clause, so an image-only selection has no
            // leading OR.
            if (selection.isNotEmpty()) {
                selection.append(" OR ")
            }
            selection.append("media_type = 1")
        }
        return selection.toString()
    }

    /**
     * Builds selection for videos
     * Selection includes supported mime types and
     * video duration is at least [minSourceVideoDuration]
     */
    protected fun buildVideoSelection(): String {
        val videoSelection = StringBuilder()
        // The inner parentheses group the MIME alternatives so the duration test applies to all of
        // them. The outer pair keeps the whole clause intact when OR'd with the image clause.
        videoSelection.append("((")
        videoSelection.append(
            supportedVideoMimeTypes.joinToString(separator = " OR ") {
                "${MediaStore.Files.FileColumns.MIME_TYPE}='$it'"
            }
        )
        videoSelection.append(") AND ${MediaStore.Files.FileColumns.DURATION} >= $minSourceVideoDuration)")
        return videoSelection.toString()
    }

    /**
     * Allows to map each returned row via [mapFunction]
     */
    protected fun <T> mapCursorRows(cursor: Cursor?, mapFunction: (Cursor) -> T): List<T> =
        cursor?.let { rows ->
            generateSequence { if (rows.moveToNext()) rows else null }
                .map(mapFunction)
                .toList()
        } ?: emptyList()

    /**
     * Turns a null column value into an empty string instead of returning null.
     */
    protected fun Cursor.getStringOrEmpty(columnIndex: Int): String {
        return getString(columnIndex) ?: ""
    }

    /**
     * Replaces the cache directly, without the isValid filter; passing null has the same effect as
     * invalidate.
     */
    protected fun updateCachedResources(resources: List<SimpleGalleryResource>?) {
        cachedResources = resources
    }

    companion object {
        /**
         * setOf keeps insertion order, so the OR alternatives in buildVideoSelection appear in
         * this order.
         */
        private val supportedVideoMimeTypes = setOf(
            "video/mp4",
            "video/avc",        // H264
            "video/quicktime"   // mov
        )

        /**
         * External-volume files collection, queried for both images and videos and used in
         * getLatestUri results.
         */
        val filesUri: Uri = MediaStore.Files.getContentUri("external")
        val videosUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val imagesUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        private const val DESCEND = "DESC"

        /**
         * Minimal projection for queryMediaIds, since getLatestUri reads only the id.
         */
        private val ID_AND_DATE_ADDED = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATE_ADDED
        )

        /**
         * A superset of IMAGE, so it also serves the mixed image-and-video list query.
         */
        private val VIDEO = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DURATION
        )

        private val IMAGE = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
        )
    }

}
