package app.media3

import java.io.IOException

/** An archive entry would land outside the directory it is extracted to. */
class ZipSlipException : IOException("Zip entry is outside of the target directory")
