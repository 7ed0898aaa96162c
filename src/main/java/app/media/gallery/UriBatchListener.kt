/*
 * Receives a list of selected URIs together with a MediaRequestMode value.
 */
package app.media.gallery

import android.net.Uri
import app.media2.MediaRequestMode

interface UriBatchListener {
    fun onUrisBatchSelected(type: MediaRequestMode, uris: List<Uri>)
}
