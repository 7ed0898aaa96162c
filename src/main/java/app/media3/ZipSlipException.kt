package app.media3

import java.io.IOException

/**
 * An archive entry would land outside the target directory, or the archive lacks its own folder.
 */
class ZipSlipException : IOException("Invalid archive entry")
