/*
 * Lists the directories of a session layout, as implemented by SessionDirectories.
 */
package app.media.gallery

import java.io.File

interface SessionDirectoryLayout {
    val sessionDir: File
    val moviesDir: File
    val cameraDir: File
    val audioDir: File
    val rootDir: File
    val slideshowDir: File
}
