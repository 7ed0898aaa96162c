/*
 * Passes the URI's file and the name to stickerLoader.downloadFile, then applies the hi-res GIF
 * for the UUID on the main dispatcher.
 */
package editor

import android.net.Uri
import android.os.ParcelUuid
import android.util.Log
import androidx.core.net.toFile
import app.render.AppDispatchers
import kotlinx.coroutines.withContext
import app.editor2.EditorError

class LoadHiResGifCoroutine(
    private val viewModel: EditorViewModel,
    private val uri: Uri,
    private val name: String,
    private val uuid: ParcelUuid
) {

    suspend fun run() {
        try {
            viewModel.stickerLoader.downloadFile(uri.toFile(), name)
            withContext(AppDispatchers.getMainDispatcher()) {
                viewModel.applyHiResGif(uuid)
            }
        } catch (e: EditorError) {
            Log.w("EditorViewModel", e)
        }
    }
}
