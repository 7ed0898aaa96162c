/*
 * Interface listing gallery resources and looking one up by its URI.
 */
package gallery

import android.net.Uri
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

interface GalleryProvider {
    val resources: List<SimpleGalleryResource>
    fun findResource(uri: Uri): SimpleGalleryResource
}
