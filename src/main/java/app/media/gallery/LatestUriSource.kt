/*
 * Supplies one nullable URI; GalleryRepository returns its newest image or video.
 */
package app.media.gallery

import android.net.Uri

interface LatestUriSource {
    fun getLatestUri(): Uri?
}
