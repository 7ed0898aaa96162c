/*
 * Reads an image's EXIF rotation in degrees from in-memory bytes using ExifInterface.
 */
package exif

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.IOException

object ExifReader {

    @Throws(IOException::class)
    private fun readOrientation(bytes: ByteArray): Int {
        val input = ByteArrayInputStream(bytes)
        return ExifInterface(input).rotationDegrees
    }

    // Falls back to 0 when the EXIF data can't be read.
    fun getOrientation(_bytes: ByteArray): Int {
        // Catches every Exception, not only the declared IOException, so callers never see a
        // failure.
        return try {
            readOrientation(_bytes)
        } catch (e: Exception) {
            0
        }
    }
}
