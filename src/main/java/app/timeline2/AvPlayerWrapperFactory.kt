package app.timeline2

import android.content.Context
import app.player.PlayerCore
import app.player.PlayerWrapperFactory
import com.fenriro.sdk.playback.internal.avplayer.audio.AudioBackend

/**
 * Factory of the AV player core (PlayerType.AV). app/di4 binds PlayerType.EXO, so nothing selects
 * this factory and no AV core is made.
 */
class AvPlayerWrapperFactory(
    private val context: Context,
    private val audioBackend: AudioBackend
) : PlayerWrapperFactory {
    override fun create(): PlayerCore =
        throw UnsupportedOperationException("The AV player ($audioBackend) is not available")
}
