/*
 * Forwards each playback command from the preview screen to a VideoPlayer, and the reset to a
 * PreviewHandler. It keeps no state of its own, so call order rests with the caller.
 */
package app.preview

import android.net.Uri
import android.view.SurfaceHolder
import androidx.lifecycle.ViewModel
import gallery2.VideoPlayer

class PreviewViewModel(
    private val videoPlayer: VideoPlayer,
    private val previewHandler: PreviewHandler,
) : ViewModel() {

    fun resetHandler() {
        previewHandler.reset()
    }

    fun pauseVideo() {
        videoPlayer.pause()
    }

    fun playVideo() {
        videoPlayer.play()
    }

    fun loadVideo(surfaceHolder: SurfaceHolder, uri: Uri, onFirstFrameReceived: () -> Unit) {
        videoPlayer.load(surfaceHolder, uri, onFirstFrameReceived)
    }

    fun releaseVideo() {
        videoPlayer.release()
    }
}
