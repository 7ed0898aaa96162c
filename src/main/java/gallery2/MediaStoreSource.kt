/*
 * Reads photos and videos from the Android MediaStore and maps each cursor row to an image or
 * video gallery resource, using URIs and selection helpers inherited from GalleryRepository. Mixed
 * listings query the Files table filtered by media type and are cached per type list until
 * invalidate runs. Image-only and video-only listings query their own tables on every call. Album
 * listing groups Files rows by bucket name into child albums and puts one parent album that totals
 * them first.
 */
package gallery2

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.core.database.getStringOrNull
import app.android.isValid
import app.gallery.GalleryAlbum
import app.gallery.GalleryResource
import app.gallery.ImageGalleryResource
import app.gallery.VideoGalleryResource
import app.media.gallery.GalleryRepository
import app.media.gallery.VideoMetadataReader
import app.ui.AspectRatio
import com.fenriro.sdk.core.media.MediaType

/**
 * minVideoSourceDuration is only passed to GalleryRepository; this class never reads it.
 */
class MediaStoreSource(
  private val context: Context,
  private val minVideoSourceDuration: Long
) : GalleryRepository(context, minVideoSourceDuration), MediaRepository {

  /**
   * Holds the last listMedia result and its media types until invalidate clears it; a later call
   * for the same types returns it unchanged.
   */
  private var cachedMedia: List<GalleryResource>? = null
  private var cachedMediaTypes: List<MediaType>? = null

  companion object {
    private val IMAGE_PROJECTION = arrayOf(
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.MIME_TYPE,
      MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
      MediaStore.Images.Media.HEIGHT,
      MediaStore.Images.Media.WIDTH,
      MediaStore.Images.Media.DATE_ADDED,
    )
    private val VIDEO_PROJECTION = arrayOf(
      MediaStore.Video.Media._ID,
      MediaStore.Video.Media.DATE_ADDED,
      MediaStore.Video.Media.DURATION,
      MediaStore.Video.Media.MIME_TYPE,
      MediaStore.Video.Media.HEIGHT,
      MediaStore.Video.Media.WIDTH,
      MediaStore.Video.Media.BUCKET_DISPLAY_NAME
    )
    /**
     * Files rows are mapped by toImage and toVideo, which look columns up through Images and Video
     * constants that share the same column names, so this set must hold every column those mappers
     * read.
     */
    private val MEDIA_PROJECTION = arrayOf(
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
      MediaStore.Files.FileColumns.DATE_ADDED,
      MediaStore.Files.FileColumns.MEDIA_TYPE,
      MediaStore.Files.FileColumns.MIME_TYPE,
      MediaStore.Files.FileColumns.DURATION,
      MediaStore.Files.FileColumns.TITLE,
      MediaStore.Files.FileColumns.HEIGHT,
      MediaStore.Files.FileColumns.WIDTH,
    )
    /**
     * Holds only what grouping needs: the id for the URI, the bucket for the group key, and the
     * type for choosing the images or videos URI.
     */
    private val ALBUM_PROJECTION = arrayOf(
      MediaStore.Files.FileColumns._ID,
      MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
      MediaStore.Files.FileColumns.MEDIA_TYPE
    )
  }

  /**
   * Has no selection, so every image the resolver exposes is returned, newest first.
   */
  private fun queryImages(): List<ImageGalleryResource> {
    val cursor = context.contentResolver.query(
      imagesUri,
      IMAGE_PROJECTION,
      null,
      null,
      "${MediaStore.Images.Media.DATE_ADDED} DESC"
    )
    // A null cursor is passed straight to mapCursorRows, and the close below is skipped for it.
    val images = mapCursorRows(cursor) { resourceCursor -> toImage(resourceCursor) }
    cursor?.close()
    return images
  }

  private fun queryVideos(): List<VideoGalleryResource> {
    // Unlike images, video rows are narrowed by the selection from buildVideoSelection.
    val cursor = context.contentResolver.query(
      videosUri,
      VIDEO_PROJECTION,
      buildVideoSelection(),
      null,
      "${MediaStore.Video.Media.DATE_ADDED} DESC"
    )
    val videos = mapCursorRows(cursor) { resourceCursor -> toVideo(resourceCursor) }
    cursor?.close()
    return videos
  }

  /**
   * Querying the shared Files table makes images and videos interleave in one newest-first order.
   */
  private fun queryMedia(mediaTypes: Collection<MediaType>): List<GalleryResource> {
    val selection = buildMediaTypeSelection(mediaTypes)
    val cursor = context.contentResolver.query(
      filesUri,
      MEDIA_PROJECTION,
      selection,
      null,
      "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
    )
    val media = mapCursorRows(cursor) { resourceCursor -> toMediaItem(resourceCursor) }
    cursor?.close()
    return media
  }

  private fun toMediaItem(cursor: Cursor): GalleryResource {
    val mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
    // Any media type other than image is mapped as a video, so the selection has to exclude other
    // file kinds.
    return if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
      toImage(cursor)
    } else {
      toVideo(cursor)
    }
  }

  private fun toImage(cursor: Cursor): ImageGalleryResource {
    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
    val album = cursor.getStringOrEmpty(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
    val mimeType = cursor.getStringOrEmpty(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
    val width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH))
    val height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT))
    return ImageGalleryResource(
      contentUri = ContentUris.withAppendedId(imagesUri, id),
      album = album,
      mimeType = mimeType,
      height = height,
      width = width,
      validationResult = null
    )
  }

  private fun toVideo(cursor: Cursor): VideoGalleryResource {
    val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID))
    // Duration is read as text and parsed, so a value such as 12.5 fails toLongOrNull and ends up
    // as 0 ms below.
    val duration = cursor.getStringOrEmpty(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)).toLongOrNull()
    val mimeType = cursor.getStringOrEmpty(cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE))
    var width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH))
    var height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT))
    // A null bucket name becomes an empty string.
    val album = cursor.getStringOrNull(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)).orEmpty()
    val uri = ContentUris.withAppendedId(videosUri, id)

    // The media store may report no dimensions; read them from the video itself
    if (width == 0 || height == 0) {
      // If the reader cannot open the URI, width and height stay 0; use closes the reader after
      // the dimensions are read.
      VideoMetadataReader.open(context, uri)?.use {
        width = it.videoWidth
        height = it.videoHeight
      }
    }

    // The aspect ratio is always the default and pipApplied is always false, whatever the video's
    // dimensions.
    return VideoGalleryResource(
      durationMs = duration ?: 0L,
      aspectRatio = AspectRatio.defaultRatio(),
      contentUri = uri,
      album = album,
      height = height,
      width = width,
      mimeType = mimeType,
      validationResult = null,
      pipApplied = false
    )
  }

  /**
   * cachedMediaTypes is left set, but it cannot cause a hit because listMedia also requires
   * cachedMedia to be non-null.
   */
  override fun invalidate() {
    cachedMedia = null
    updateCachedResources(null)
  }

  override fun listImages(): List<ImageGalleryResource> {
    // Drops rows whose content URI fails isValid; nothing is cached, so each call queries again.
    return queryImages().filter { it.contentUri.isValid() }
  }

  override fun listVideos(): List<VideoGalleryResource> {
    return queryVideos().filter { it.contentUri.isValid() }
  }

  /**
   * Returns the parent album first, then one child per bucket in order of first appearance, so
   * with DATE_ADDED DESC the bucket holding the newest item comes first.
   */
  override fun listAlbums(parentAlbumTitle: String, mediaTypes: Collection<MediaType>): List<GalleryAlbum> {
    val selection = buildMediaTypeSelection(mediaTypes)
    val cursor = context.contentResolver.query(
      filesUri,
      ALBUM_PROJECTION,
      selection,
      null,
      "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
    )
    // The insertion-ordered map keeps buckets in cursor order; rows without a bucket name share
    // the empty-string key.
    val albums = linkedMapOf<String, MutableList<Uri>>()
    cursor?.let { c ->
      while (c.moveToNext()) {
        val id = c.getLong(c.getColumnIndex(MediaStore.Files.FileColumns._ID))
        val bucket = c.getStringOrNull(c.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)).orEmpty()
        val mediaType = c.getInt(c.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
        // Same rule as toMediaItem: non-image rows get a videos URI.
        val mediaUri = if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
          ContentUris.withAppendedId(imagesUri, id)
        } else {
          ContentUris.withAppendedId(videosUri, id)
        }
        albums.getOrPut(bucket) { mutableListOf() }.add(mediaUri)
      }
    }
    cursor?.close()
    val childAlbums = albums.map { entry ->
      val cover = entry.value.first()
      GalleryAlbum.ChildAlbum(
        thumbnailSourceUri = cover,
        title = entry.key,
        itemsCount = entry.value.size
      )
    }
    // The parent cover comes from getLatestUri rather than this query and falls back to Uri.EMPTY
    // when that returns null.
    val cover = getLatestUri() ?: Uri.EMPTY
    // Example: buckets Camera with 3 items and Screenshots with 2 give a parent counting 5,
    // followed by those two children.
    return buildList {
      add(
        GalleryAlbum.ParentAlbum(
          thumbnailSourceUri = cover,
          title = parentAlbumTitle,
          itemsCount = childAlbums.sumOf { it.itemsCount }
        )
      )
      addAll(childAlbums)
    }
  }

  override fun listMedia(mediaTypes: Collection<MediaType>): List<GalleryResource> {
    val cached = cachedMedia
    // toList copies the argument, so later changes to the caller's collection cannot alter the
    // stored key.
    val types = mediaTypes.toList()
    // The comparison is ordered list equality, so asking for Image, Video after Video, Image
    // misses the cache and re-queries.
    if (cached != null && cachedMediaTypes == types) {
      return cached
    }
    // URIs that fail isValid are dropped before caching, so the cache holds only rows that passed
    // the check at query time.
    val media = queryMedia(mediaTypes).filter {
      it.contentUri.isValid()
    }
    cachedMedia = media
    cachedMediaTypes = types
    return media
  }
}
