package app.media2

import android.graphics.Bitmap
import android.net.Uri
import app.media.VideoDetails

/**
 * Both save paths suspend and report the saved picture as VideoDetails.
 */
interface MediaSaver {
    suspend fun saveFromUri(picture: Uri): VideoDetails
    suspend fun saveFromBitmap(picture: Bitmap): VideoDetails
    fun release()
}
