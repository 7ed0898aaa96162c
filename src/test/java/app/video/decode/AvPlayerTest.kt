/*
 * Runs PlaybackController and AudioVideoSync on real decoding of generated clips. pump() advances
 * the main looper in 20 ms steps with 10 ms sleeps of wall time, since decoding happens on other
 * threads, until a condition holds or a wall-clock limit passes. deviceWithoutCodec hands surface
 * outputs an empty URI so that path cannot open the clip, and the first test checks that positions
 * rise while playing, frames arrive as buffers and pause stops them. The others check that an
 * unreadable file gives a single source error and the frame-skip budget of the sync.
 */
package app.video.decode

import testclips.makeTestClip
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Size
import app.audio.decode.VideoDecoderFactory
import app.media2.Rational
import app.media2.ViewMode
import app.player.FrameSource
import app.timeline2.Clock
import app.timeline2.VideoTimeline
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.MediaEvent
import com.fenriro.sdk.ve.media.SurfaceEvent
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import com.fenriro.sdk.ve.media.VideoSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playback.sync.AudioVideoSync
import playback.sync.PlaybackListener
import video2.PlaybackState
import video2.PlayerEvent
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AvPlayerTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The condition is checked before each step, so it returns at once if already true; after ms
     * of wall time it returns anyway and the caller's asserts report the result.
     */
    private fun pump(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** Robolectric's MediaCodec renders nothing to a surface: here the device decoder can't open the clip. */
    private val deviceWithoutCodec = object : VideoPlayerFactory {
        // Surface outputs get Uri.EMPTY so they fail to open; any other output gets the real
        // source.
        override fun create(context: Context, sourceUri: Uri, output: MediaEvent, formatListener: VideoSource.Listener) =
            VideoDecoderFactory.create(context, if (output is SurfaceEvent) Uri.EMPTY else sourceUri, output, formatListener)
    }

    @Test
    fun clipPlaysOnTheSoftwareFallbackWithAudioVideoSyncAndPauseStopsIt() {
        val clip = makeTestClip(context, File(context.cacheDir, "av.mp4"), seconds = 1)
        val range = VideoRecordRange(
            durationMs = 1000L, speed = 1f, sourceUri = Uri.fromFile(clip), playFromMs = 0L, playToMs = 1000L,
            drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
        )
        val timeline = VideoTimeline(context).apply { setVideoRanges(listOf(range)) }
        val positions = mutableListOf<Int>()
        val sync = AudioVideoSync(object : PlaybackListener {
            override fun onStart() = Unit
            override fun onPlaybackStateChanged(playbackState: PlaybackState) = Unit
            // Each reported position in the window is kept; the test expects them to rise
            // strictly.
            override fun onSizeChanged(windowIndex: Int, positionInWindowMs: Int) {
                positions += positionInWindowMs
            }
        }, timeline)
        val frames = mutableListOf<FrameSource.Frame?>()
        val controller = PlaybackController(context, object : FrameSource {
            override fun queue(frame: FrameSource.Frame?) {
                frames += frame
            }

            override fun release() = Unit
        }, Size(32, 24), deviceWithoutCodec, sync)
        // the audio side reports a clock far ahead, so the video never waits for it
        val audio = thread { sync.waitForAudio(Rational(60L, 1L)) {} }

        controller.setRanges(listOf(range), null)
        controller.setPlaying(true)
        // Waits up to 20 s of wall time for four positions.
        pump(20_000) { positions.size >= 4 }

        assertEquals(PlaybackState.PLAYING, sync.currentState)
        assertTrue(positions.toString(), positions.size >= 4 && positions.zipWithNext().all { (a, b) -> b > a })
        // A BufferFrame first shows the frames came from the fallback rather than a surface.
        assertTrue(frames.first() is FrameSource.Frame.BufferFrame)

        controller.setPlaying(false)
        val shown = positions.size
        // Another 600 ms of pumping after the pause must add no position.
        pump(600)
        assertEquals(PlaybackState.IDLE, sync.currentState)
        assertEquals(shown, positions.size)

        // Releases the thread started above so join can return.
        sync.signalAudioReady()
        audio.join()
        controller.release {}
    }

    /**
     * Frame sink that drops everything.
     */
    private val noFrames = object : FrameSource {
        override fun queue(frame: FrameSource.Frame?) = Unit
        override fun release() = Unit
    }

    private fun sync() = AudioVideoSync(object : PlaybackListener {
        override fun onStart() = Unit
        override fun onPlaybackStateChanged(playbackState: PlaybackState) = Unit
    }, VideoTimeline(context))

    @Test
    fun aClipNoDecoderCanOpenIsReportedAsASourceErrorAfterTheFallback() {
        // A text file under a video name, which no decoder can parse.
        val junk = File(context.cacheDir, "junk.mp4").apply { writeText("not a video") }
        val range = VideoRecordRange(
            durationMs = 1000L, speed = 1f, sourceUri = Uri.fromFile(junk), playToMs = 1000L,
            drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
        )
        val events = mutableListOf<PlayerEvent>()
        val controller = PlaybackController(context, noFrames, Size(32, 24), VideoDecoderFactory, sync())
        controller.setListener { events += it }

        controller.setRanges(listOf(range), null)
        controller.setPlaying(true)
        pump(15_000) { events.isNotEmpty() }

        // single() also fails when more than one event arrived.
        assertTrue(events.toString(), events.single() is PlayerEvent.ErrorEvent.Source)
    }

    @Test
    fun lateFramesAreSkippedWithinTheBudgetThenRestampedToTheClock() {
        val sync = sync()
        // 100 ms behind the clock, in microseconds.
        val lateUs = Clock.now() - 100_000L

        // Four late frames are skipped one by one, each counted against the budget.
        repeat(4) {
            assertTrue(sync.shouldSkipFrame(lateUs))
            sync.countSkippedFrame()
        }
        // With four skips counted, the fifth late frame is no longer skipped.
        assertFalse(sync.shouldSkipFrame(lateUs))
        // A late timestamp is moved up to the clock, while one 40 ms ahead is kept as it is.
        assertEquals(Clock.now(), sync.adjustTimestamp(lateUs))
        assertEquals(Clock.now() + 40_000L, sync.adjustTimestamp(Clock.now() + 40_000L))
    }
}
