/*
 * Describes a media file with load state, size, status and bytes, plus error reporting, delayed
 * callbacks, cancellation and release.
 */
package app.editor2

import java.io.File

interface MediaTrack {
    val isLoaded: Boolean
    val size: Int
    val status: Int
    val file: File
    val data: ByteArray?

    fun setErrorListener(listener: ErrorCallback?)

    fun runAfterDelay(delay: Long, callback: () -> Unit)

    fun cancel()

    fun release()
}
