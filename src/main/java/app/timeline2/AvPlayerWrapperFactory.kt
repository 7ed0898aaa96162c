package app.timeline2

import android.content.Context
import app.player.PlayerCore
import app.player.PlayerWrapperFactory
import com.fenriro.sdk.playback.internal.avplayer.audio.c_2

/**
 * Factory of the AV player core (PlayerType.AV). The AV player (app.video.decode.PlaybackController)
 * is not in the build, so there is no core to make.
 */
class AvPlayerWrapperFactory(
    private val context: Context,
    private val audioBackend: c_2
) : PlayerWrapperFactory {
    override fun create(): PlayerCore =
        throw UnsupportedOperationException("The AV player ($audioBackend) is not available")
}
