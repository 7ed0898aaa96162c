/*
 * Contract for a playback engine: it is initialized with a frame source and an optional audio
 * sink, then driven by resume, pause, seek, volume and effect setters, and it reports events and
 * errors through a PlayerListener.
 */
package app.player

import android.util.Size
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRecordRange
import effect.timed.SpeedTimedEffect
import video2.PlaybackState
import video2.PlayerEvent

interface PlayerCore {

    /**
     * frameSink defaults to null, so a caller with no audio output may pass only the source.
     */
    fun initialize(frameSource: FrameSource, frameSink: FrameSink? = null)

    fun resume()
    fun pause()

    fun seek(position: TimeBundle)

    fun setMuted(muted: Boolean)
    fun setVolume(volume: Float)

    fun isPlaying(): Boolean

    val timeBundle: TimeBundle?

    fun setListener(listener: PlayerListener)

    fun setMusicEffects(effects: List<TimelineEffect>)
    fun setTimedEffects(effects: Iterable<SpeedTimedEffect>)

    fun setLooping(looping: Boolean)

    fun runWhenLicensed(callback: () -> Unit)

    fun getFramesForRanges(videoRanges: List<VideoRecordRange>, seekPosition: TimeBundle?): List<LongRange>

    fun setOutputSize(size: Size)

    /**
     * The default body does nothing, so implementations override it only when they follow the position.
     */
    fun updatePosition(timeNs: Long, positionMs: Int) {  }

    interface PlayerListener {
        fun onEvent(event: PlayerEvent)
        fun onError(state: PlaybackState)
    }
}
