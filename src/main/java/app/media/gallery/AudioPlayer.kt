/*
 * Contract for an audio player: set a URI source, looping and volume, play, pause, seek, reset and
 * release, with position updates sent to a listener.
 */
package app.media.gallery

import android.net.Uri

interface AudioPlayer {

    val isPrepared: Boolean

    val isPlaying: Boolean

    fun setLooping(looping: Boolean)

    fun setVolume(volume: Float)

    fun setSource(uri: Uri)

    fun playFrom(fromStart: Boolean, positionMs: Long)

    fun setPositionListener(listener: (Long) -> Unit)

    fun reset(keepPosition: Boolean = false)

    fun pause()

    fun seekTo(positionMs: Long)

    fun release()
}
