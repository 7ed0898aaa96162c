/*
 * Saves a cover bitmap as a PNG named cover_picture_bitmap, replacing any earlier cover file in
 * the session directory.
 */
package app.export4

import android.graphics.Bitmap
import android.net.Uri

class CoverSaver
(
    private val objectToFileManager: BitmapFileStore,
) {
    companion object
    fun saveCover(bitmap: Bitmap): Uri? {
        val uri: Uri? = objectToFileManager.saveBitmap("cover_picture_bitmap", bitmap, Bitmap.CompressFormat.PNG, 100, false)
        return uri
    }
}
