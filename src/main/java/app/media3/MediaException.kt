package app.media3

import java.io.IOException

/**
 * A media resource (effect, file or stream) could not be had.
 */
open class MediaException(message: String? = null) : IOException(message)
