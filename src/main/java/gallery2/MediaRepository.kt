/*
 * Declares queries for gallery items, either mixed by media type or split into images and videos,
 * and for album groupings under a named parent.
 */
package gallery2

import app.gallery.GalleryAlbum
import app.gallery.GalleryResource
import app.gallery.ImageGalleryResource
import app.gallery.VideoGalleryResource
import com.fenriro.sdk.core.media.MediaType

interface MediaRepository {
  fun listMedia(mediaTypes: Collection<MediaType>): List<GalleryResource>
  fun listImages(): List<ImageGalleryResource>
  fun listVideos(): List<VideoGalleryResource>
  fun listAlbums(parentAlbumTitle: String, mediaTypes: Collection<MediaType>): List<GalleryAlbum>
}
