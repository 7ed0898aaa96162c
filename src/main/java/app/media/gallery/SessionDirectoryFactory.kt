/*
 * Builds a SessionDirectories layout for a root, using the app's internal files directory when the
 * root is null.
 */
package app.media.gallery

import android.content.Context
import java.io.File

class SessionDirectoryFactory(
    private val context: Context,
    private val uriHelper: UriHelper
) : BaseDraftManager {
    override fun sessionDirectories(rootDir: File?): SessionDirectoryLayout {
        return SessionDirectories(uriHelper, rootDir ?: context.filesDir)
    }
}
