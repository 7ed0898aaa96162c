/*
 * Converts a folder to a file URI, giving Uri.EMPTY for null; it is open so subclasses can
 * override it.
 */
package app.media.gallery

import android.net.Uri
import androidx.core.net.toUri
import java.io.File

open class UriHelper {
    open fun toUri(folder: File?): Uri {
        return folder?.toUri() ?: Uri.EMPTY
    }
}
