package app.render

import java.io.File

/**
 * Told when an encoder fails: whether it was the video track, the output file and the cause.
 */
fun interface VideoValidator {
    fun onError(encodingVideo: Boolean, file: File, throwable: Throwable)
}
