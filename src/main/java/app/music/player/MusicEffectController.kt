/*
 * Keeps one player per timeline effect and passes each playback event on to all of them.
 * setEffects fills the list, so the other calls do nothing until it has run. Calling it again
 * releases the previous players first.
 */
package app.music.player

import android.content.Context
import app.timeline.TimelineEffect

class MusicEffectController(private val context: Context) {

    private val players = mutableListOf<EffectPlayer2>()
    private var volume: Float = 1f

    private fun createPlayer(effect: TimelineEffect): EffectPlayer2 {
        return SingleMusicEffectPlayer(context, effect).apply {
            // volume is never changed in this class, so it is passed to setSpeed as 1f.
            setSpeed(volume)
        }
    }

    fun releaseAll() {
        players.forEach { it.release() }
        players.clear()
    }

    fun restartAll() {
        players.forEach { it.restart() }
    }

    fun seekAll(timeMs: Long) {
        players.forEach { it.seekTo(timeMs) }
    }

    fun setEffects(effects: List<TimelineEffect>) {
        // Releasing first frees the old ExoPlayer instances before they are dropped from the list.
        releaseAll()

        for (effect in effects)
            players.add(createPlayer(effect))
    }

    fun updateTime(timeMs: Int) {
        players.forEach { it.onTimeChanged(timeMs) }
    }

    fun notifyVideoStarted(timeMs: Long) {
        players.forEach { it.onVideoStarted(timeMs) }
    }

    fun stopAll() {
        players.forEach { it.stop() }
    }
}
