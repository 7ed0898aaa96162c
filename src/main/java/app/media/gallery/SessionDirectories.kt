/*
 * Lays out session storage under a root directory. A session subfolder is created at construction.
 * Movies, camera and slideshow folders sit under it, and an audio folder sits beside it under the
 * root. Each of those four is created on access if it is missing. Every path is built by turning a
 * folder into a URI through UriHelper, appending one segment and converting back to a File.
 */
package app.media.gallery

import androidx.core.net.toFile
import java.io.File

class SessionDirectories(uriHelper: UriHelper, storageDir: File) :
    SessionDirectoryLayout {
    val sessionName = "session"
    override val rootDir: File = storageDir
    /**
     * Must stay above the init block and the child folder fields, because initializers run in
     * declaration order and those read sessionDir.
     */
    override val sessionDir: File =
        uriHelper.toUri(rootDir).buildUpon().appendPath(sessionName).build().toFile()

    init {
        if (!sessionDir.exists()) {
            sessionDir.mkdirs()
        }
    }

    private val movies: File = uriHelper.toUri(sessionDir).buildUpon().appendPath("movies").build().toFile()
    /**
     * Unlike the other child folders, audio is built from rootDir, so it lives outside the session
     * folder.
     */
    private val audio: File = uriHelper.toUri(rootDir).buildUpon().appendPath("audio").build().toFile()
    private val camera: File = uriHelper.toUri(sessionDir).buildUpon().appendPath("camera").build().toFile()
    private val slideshow: File = uriHelper.toUri(sessionDir).buildUpon().appendPath("slideshow").build().toFile()

    /**
     * Each getter re-checks existence, so a folder deleted later is recreated on the next read.
     */
    override val moviesDir: File
        get() {
            if (!movies.exists()) {
                movies.mkdirs()
            }
            return movies
        }

    override val audioDir: File
        get() {
            if (!audio.exists()) {
                audio.mkdirs()
            }
            return audio
        }

    override val cameraDir: File
        get() {
            if (!camera.exists()) {
                camera.mkdirs()
            }
            return camera
        }

    override val slideshowDir: File
        get() {
            if (!slideshow.exists()) {
                slideshow.mkdirs()
            }
            return slideshow
        }

    companion object
}
