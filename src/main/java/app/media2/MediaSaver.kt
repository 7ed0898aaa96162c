package app.media2

import android.graphics.Bitmap
import android.net.Uri
import com.fenriro.sdk.ve.domain.VideoRecordRange

/**
 * Both save paths suspend and report the saved picture as a VideoRecordRange, or null when no video was made.
 */
interface MediaSaver {
    suspend fun saveFromUri(picture: Uri): VideoRecordRange?
    suspend fun saveFromBitmap(picture: Bitmap): VideoRecordRange?
    fun release()
}
