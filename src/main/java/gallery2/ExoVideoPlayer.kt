/*
 * Implements VideoPlayer on one ExoPlayer built per instance: load attaches a first-frame listener
 * and the surface, then sets the media item, and play, pause and release drive that same player.
 * Because release frees the ExoPlayer, the instance cannot play again afterwards.
 */
package gallery2

import android.content.Context
import android.net.Uri
import android.view.SurfaceHolder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

class ExoVideoPlayer(context: Context) : VideoPlayer {

  private val player: ExoPlayer = ExoPlayer.Builder(context).build()

  override fun load(
    surfaceHolder: SurfaceHolder,
    uri: Uri,
    onFirstFrameReceived: () -> Unit
  ) {
    player.addListener(FirstFrameListener(onFirstFrameReceived))
    player.setVideoSurfaceHolder(surfaceHolder)
    player.prepare()
    player.setMediaItem(MediaItem.Builder().setUri(uri).build())
  }

  override fun play() {
    // Each play call restarts at position zero and then loops the item endlessly.
    player.seekTo(0)
    player.repeatMode = Player.REPEAT_MODE_ALL
    player.play()
  }

  override fun pause() {
    player.pause()
  }

  override fun release() {
    player.stop()
    player.release()
  }

  private class FirstFrameListener(private val onFirstFrameReceived: () -> Unit) : Player.Listener {
    override fun onRenderedFirstFrame() {
      onFirstFrameReceived()
    }
  }
}
