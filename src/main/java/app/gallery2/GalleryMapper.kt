/*
 * Converts a mixed list of gallery resources into image or video items, keeping only the matching
 * subtype in the original order. Each item keeps its source URI and album name. The other fields
 * get zeros, an empty string or null, and videos also get the X1 ratio with pip off.
 */
package app.gallery2

import app.gallery.ImageGalleryResource
import app.gallery.VideoGalleryResource
import app.ui.AspectRatio
import com.fenriro.sdk.core.media.gallery.Picture
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.Video

fun List<SimpleGalleryResource>.toPhotoItems(): List<ImageGalleryResource> =
    filterIsInstance<Picture>().map {
        ImageGalleryResource(
            it.sourceUri,
            it.albumName,
            0,
            0,
            "",
            null
        )
    }

fun List<SimpleGalleryResource>.toVideoItems(): List<VideoGalleryResource> =
    filterIsInstance<Video>().map {
        VideoGalleryResource(
            it.duration,
            AspectRatio.X1.ratio,
            it.sourceUri,
            it.albumName,
            0,
            0,
            "",
            validationResult = null,
            pipApplied = false
        )
    }
