/*
 * Saves bitmaps and GIF bytes as files in the session directory, named by the caller plus an
 * extension, returning file URIs or null on failure. Bitmaps may overwrite, while an existing GIF
 * is returned as is.
 */
package app.export4

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import app.media.gallery.BaseDraftManager
import app.android.writeBytes
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

class BitmapFileStore(
    private val storageProviderFactory: BaseDraftManager,
) {
    private fun fileFor(fileName: String, extension: String): File {
        return File(storageDir(), "$fileName.$extension")
    }

    private fun storageDir(): File {
        return storageProviderFactory.sessionDirectories().sessionDir
    }

    fun saveBitmap(fileName: String, bitmap: Bitmap, compressFormat: Bitmap.CompressFormat, quality: Int, skipIfExist: Boolean): Uri? {
        // For example, CompressFormat.PNG yields the extension png.
        val extension = compressFormat.name.lowercase(Locale.getDefault())
        val file = fileFor(fileName, extension)
        if (skipIfExist && file.exists()) return file.toUri()
        if (file.exists()) file.delete()
        file.createNewFile()
        return if (file.outputStream().use { bitmap.compress(compressFormat, quality, it) }) {
            file.toUri();
        } else {
            null
        }
    }

    fun saveGif(fileName: String, buffer: ByteBuffer): Uri? {
        val file = fileFor(fileName, "gif")
        if (file.exists()) return file.toUri()
        // clear resets position and limit, so the copy covers the buffer from zero to capacity
        // whatever was read before.
        val array = ByteArray(buffer.capacity())
        buffer.clear()
        buffer.get(array)
        // A null result from writeBytes deletes the file and returns null.
        return file.writeBytes(array)?.let { it.toUri() } ?: file.delete().let { null }
    }
}
