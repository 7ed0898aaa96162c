/*
 * Sealed album model: child and parent variants share a thumbnail URI, title and item count, so
 * callers can switch on both exhaustively.
 */
package app.gallery

import android.net.Uri

sealed class GalleryAlbum {

    abstract val thumbnailSourceUri: Uri
    abstract val title: String
    abstract val itemsCount: Int

    data class ChildAlbum(
        override val thumbnailSourceUri: Uri,
        override val title: String,
        override val itemsCount: Int
    ) : GalleryAlbum()

    data class ParentAlbum(
        override val thumbnailSourceUri: Uri,
        override val title: String,
        override val itemsCount: Int
    ) : GalleryAlbum()

    companion object{
        /**
         * Fixed parent album with an empty URI.
         */
        val SAMPLE = ParentAlbum(Uri.EMPTY, "Test", 10)
    }

}
