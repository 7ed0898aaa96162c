/*
 * Plays one music track through ExoPlayer for the editor, looping it inside a trim window and
 * setting the volume from a fade effect as it plays. load builds and prepares the player and fixes
 * durationMs, which seek and setTrimRange scale against, so those calls depend on load having run
 * first. startPositionUpdates polls on the main thread every intervalMs: it wraps the position
 * back to the trim start, applies the fade volume and reports the position to tick.
 * cancelPositionUpdates stops that loop, and release drops the player.
 */
package app.music.editor2

import android.content.Context
import android.util.Log
import android.util.Range
import app.android.ProgressCalculator
import app.media.MediaDurationReader
import app.music.editor.MusicPlayer
import app.timeline.calculateFadeVolume
import com.fenriro.sdk.core.effects.FadeEffect
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import kotlin.math.roundToLong

internal class EditMusicExoPlayer(
    private val context: Context,
    private val audioDurationExtractor: MediaDurationReader,
) : MusicPlayer {

    private var player: ExoPlayer? = null
    private var positionJob: Job? = null
    private var durationMs: Long = 0
    private var volume: Float = 0f
    private var trimRange: LongRange = LongRange(0, 0)
    private var fadeEffect: FadeEffect = FadeEffect.EMPTY

    override fun seek(percent: Int) {
        player?.apply {
            // Converts a 0–100 percent into milliseconds, multiplying before dividing so integer
            // division loses little; for example, 25 on an 80000 ms track seeks to 20000.
            seekTo(percent * durationMs / 100)
        }
    }

    override fun startPositionUpdates(
        intervalMs: Long,
        tick: (Long) -> Unit,
    ) {
        positionJob = CoroutineScope(Dispatchers.Main).launch {
            // Keeps polling until cancelPositionUpdates cancels positionJob; with no player
            // loaded, each pass only waits.
            while (positionJob?.isCancelled == false && isActive) {
                player?.let { player ->
                    launch {
                        // A position at or past trimRange.last, or before trimRange.first, jumps
                        // back to the start, so playback loops inside the window; for example,
                        // with a range of 2000..8000, a position of 8000 seeks to 2000 and reports
                        // 2000.
                        val position = if (player.currentPosition >= trimRange.last ||
                            player.currentPosition < trimRange.first
                        ) {
                            this@EditMusicExoPlayer.player?.seekTo(trimRange.first)
                            trimRange.first
                        } else {
                            player.currentPosition
                        }

                        // The volume is recomputed on every tick from the stored maximum volume
                        // and fade effect at the reported position, so setVolume and setFadeEffect
                        // only take effect on the next tick.
                        this@EditMusicExoPlayer.player?.volume = trimRange.calculateFadeVolume(
                            maxVolume = volume,
                            fadeEffect = fadeEffect,
                            posOnTimeline = position.toInt()
                        )

                        // tick runs on the main thread, the only thread the player may be used on.
                        tick(position)
                    }
                }
                delay(intervalMs)
            }
        }
    }

    override fun setFadeEffect(fadeEffect: FadeEffect) {
        this.fadeEffect = fadeEffect
    }

    override fun setTrimRange(range: Range<Float>) {
        // The range bounds are scaled into milliseconds of the durationMs that load set, then
        // rounded to whole milliseconds.
        trimRange = LongRange(
            ProgressCalculator.scaledProgress(range.lower, durationMs).roundToLong(),
            ProgressCalculator.scaledProgress(range.upper, durationMs).roundToLong()
        )
    }

    override fun cancelPositionUpdates() {
        positionJob?.cancel()
    }

    override fun load(
        context: Context,
        musicEffect: EditorMusicEffect,
    ) {
        player = ExoPlayer
            .Builder(context)
            .build()
            .apply {
                val dataSourceFactory = DefaultDataSource.Factory(context)
                // Constant-bitrate seeking lets seekTo land in streams that carry no seek index.
                val extractors = DefaultExtractorsFactory().apply { setConstantBitrateSeekingEnabled(true) }
                val source = ProgressiveMediaSource.Factory(dataSourceFactory, extractors)
                    .createMediaSource(MediaItem.fromUri(musicEffect.playUri))

                setMediaSource(source)
                prepare()
            }
        volume = musicEffect.volume

        // Prefers the duration stored in the effect and otherwise reads it from the file. If the
        // reader throws IllegalArgumentException or IOException, the duration falls back to 0, and
        // every later seek then goes to 0.
        durationMs = if (musicEffect.sourceDurationMs > 0) {
            musicEffect.sourceDurationMs
        } else {
            try {
                audioDurationExtractor.getDurationMs(context, musicEffect.playUri)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "DurationExtractor exception: ${e.message}")
                0
            } catch (e: IOException) {
                Log.w(TAG, "DurationExtractor exception: ${e.message}")
                0
            }
        }

        // Each load resets the trim window to the whole track, so a trim range set before it is
        // replaced.
        trimRange = LongRange(0, durationMs)
    }

    override fun isPlaying(): Boolean = player?.isPlaying ?: false

    override fun pause() {
        player?.playWhenReady = false
    }

    override fun release() {
        player?.apply {
            stop()
            clearMediaItems()
            release()
        }
        // Clearing the reference turns later seek, start, pause and position ticks into no-ops and
        // makes isPlaying return false.
        player = null
    }

    override fun setVolume(volume: Float) {
        this.volume = volume
    }

    override fun start() {
        player?.playWhenReady = true
    }

    companion object {
        private const val TAG = "EditMusicExoPlayer"
    }
}
