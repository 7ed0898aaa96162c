package app.music.editor

import android.content.Context
import android.util.Range
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * Plays one music effect in the music editor's track sheet: loaded from the effect, trimmed to a
 * range given in percent of its length, with its fade and volume applied while it plays.
 */
interface MusicPlayer {
    fun load(context: Context, musicEffect: EditorMusicEffect)
    fun start()
    fun pause()
    fun isPlaying(): Boolean
    fun release()

    /** Seeks to [percent] (0..100) of the track. */
    fun seek(percent: Int)
    fun setTrimRange(range: Range<Float>)
    fun setFadeEffect(fadeEffect: FadeEffect)
    fun setVolume(volume: Float)

    /** Calls [tick] with the position every [intervalMs] until [cancelPositionUpdates]. */
    fun startPositionUpdates(intervalMs: Long, tick: (Long) -> Unit)
    fun cancelPositionUpdates()
}
