/*
 * Plays one music effect's audio through its own ExoPlayer, kept in step with the video timeline.
 * The constructor prepares the source paused at the effect's in-point. onVideoStarted then arms
 * playback, and if the video is already inside the effect's range it seeks to the matching source
 * position. After that, onTimeChanged starts playback when the timeline reaches the effect and
 * pauses it at the effect's end. It also updates the volume on each tick.
 */
package app.music.player

import android.content.Context
import android.os.ParcelUuid
import android.util.Log
import app.timeline.TimelineEffect
import app.timeline.asTimelineRange
import app.timeline.getVolumeAt
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.upstream.DefaultDataSource

class SingleMusicEffectPlayer(context: Context, musicEffect: TimelineEffect) : EffectPlayer2 {
    companion object {
        private const val TAG = "SingleMusicEffectPlayer"
    }

    private val uuid: ParcelUuid = musicEffect.uuid
    private var effect = musicEffect

    /**
     * Cleared by stop, so ticks are ignored until the next onVideoStarted.
     */
    private var videoStarted = false
    /**
     * Set once the timeline passes the effect's end, so later ticks neither resume playback nor
     * change the volume.
     */
    private var finished = false

    private val player = ExoPlayer.Builder(context).build()
    /**
     * NONE adds no locking. Constant bitrate seeking lets files with no seek table still be
     * seeked, by estimating the position.
     */
    private val extractorFactory by lazy(LazyThreadSafetyMode.NONE) {
        ProgressiveMediaSource.Factory(
            DefaultDataSource.Factory(context),
            DefaultExtractorsFactory().apply { setConstantBitrateSeekingEnabled(true) }
        )
    }

    init {
        prepare(effect)
    }

    private fun prepare(effect: TimelineEffect) {
        val path = effect.playUri
        val source = extractorFactory.createMediaSource(MediaItem.fromUri(path))
        player.stop()
        player.setMediaSource(source)
        player.prepare()
        // Looping lets audio that is shorter than the effect keep playing until onTimeChanged
        // pauses it.
        player.setRepeatMode(Player.REPEAT_MODE_ALL)
        player.setSeekParameters(SeekParameters.EXACT)
        player.setVolume(effect.getVolumeAt(0))
        player.seekTo(effect.startOnSourceMs)
        player.playWhenReady = false
        finished = false
    }

    override fun release() {
        Log.d(TAG, "release()")
        player.release()
    }

    override fun restart() {
        Log.d(TAG, "restart")
        player.playWhenReady = false
        finished = false
        player.seekTo(effect.startOnSourceMs)
    }

    override fun stop() {
        Log.d(TAG, "stop")
        videoStarted = false
        player.playWhenReady = false
    }

    fun setSpeed(speed: Float) {
        player.playbackParameters = PlaybackParameters(speed)
    }

    override fun seekTo(timeMs: Long) {
        Log.d(TAG, "seekTo $timeMs")
        val range = effect.asTimelineRange()
        // Maps timeline time to source time by proportion. With start 10000, duration 4000,
        // normal-speed duration 8000, source start 2000 and time 11000, the proportion is 0.25,
        // the source offset 2000, and the seek goes to 4000. Outside the range only the pause
        // applies.
        if (timeMs in range.first .. range.last) {
            val sourceOffsetProportion =
                (timeMs - effect.startOnTimelineMs).toDouble() / effect.effectDurationMs
            val sourceDurationMs = effect.normalSpeedEffectDurationMs
            val sourceTime = sourceOffsetProportion * sourceDurationMs

            val startOnSourceMs = effect.startOnSourceMs
            player.seekTo(startOnSourceMs + sourceTime.toLong())
            player.volume = effect.getVolumeAt(timeMs.toInt())
        }
        player.playWhenReady = false
    }

    override fun onTimeChanged(timeMs: Int) {
        if (!videoStarted || finished)
            return

        // Playback begins on the first tick at or after the effect's start.
        if (!player.isPlaying && timeMs >= effect.startOnTimelineMs) {
            player.playWhenReady = true
        }

        // This is checked only while playing. Once playback is paused here, finished keeps later
        // ticks from restarting it.
        if (player.isPlaying && timeMs >= effect.startOnTimelineMs + effect.effectDurationMs) {
            player.playWhenReady = false
            finished = true
        }

        player.volume = effect.getVolumeAt(timeMs)
    }

    override fun onVideoStarted(timeMs: Long) {
        Log.d(TAG, "videoHasStarted at $timeMs")

        videoStarted = true
        val range = effect.asTimelineRange()
        // Before the effect starts, the player stays paused where it is, and onTimeChanged starts
        // it later.
        if (timeMs < range.first) {
            finished = false
            return
        } else if (timeMs in range.first .. range.last) {
            finished = false
            val sourceOffsetProportion =
                (timeMs - effect.startOnTimelineMs).toDouble() / effect.effectDurationMs
            val sourceDurationMs = effect.normalSpeedEffectDurationMs
            val sourceTime = sourceOffsetProportion * sourceDurationMs
            player.seekTo(effect.startOnSourceMs + sourceTime.toLong())
            player.volume = effect.getVolumeAt(timeMs.toInt())
            player.playWhenReady = true
        } else if (timeMs > range.last) {
            finished = true
        }
    }
}
