/*
 * Playback callbacks that MusicEffectController forwards to every effect player it holds.
 */
package app.music.player

interface EffectPlayer2 {
    fun release()
    fun onTimeChanged(timeMs: Int)
    fun onVideoStarted(timeMs: Long)
    fun restart()
    fun seekTo(timeMs: Long)
    fun stop()
}
