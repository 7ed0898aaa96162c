package app.media.gallery

import java.io.File

interface BaseDraftManager {

    /**
     * The directory layout of a session rooted at [rootDir], or at the current draft's directory
     * when it is null.
     */
    fun sessionDirectories(rootDir: File? = null): SessionDirectoryLayout
}
