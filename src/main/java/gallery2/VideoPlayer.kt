/*
 * Abstracts video playback: load onto a surface, then play, pause and release.
 */
package gallery2

import android.net.Uri
import android.view.SurfaceHolder

interface VideoPlayer {
    fun load(
        surfaceHolder: SurfaceHolder,
        uri: Uri,
        onFirstFrameReceived: () -> Unit
    )
    fun play()
    fun pause()
    fun release()
}
