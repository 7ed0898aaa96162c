/*
 * Exercises the trimmer at two levels. The first test joins the fragment through Koin as the app
 * does and expects adding it to fail on the licence check; the others build VideoTrimmerViewModel
 * through trimmer(), with a fixed 720 by 1280 preview size and a player proxy that is never ready,
 * so setup, timeline actions and trim results run without a licence. await() alternates short
 * sleeps with idling the main looper until background results show up in the view model or
 * session. trimStrip() wires a TrimmerView's callbacks to the view model as the screen does, and
 * the touch tests then feed it raw MotionEvents.
 */
package app.transitions

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.alert.EditorAlertShower
import app.audio.decode.VideoDecoderFactory
import app.editor.DefaultAspectRatioProvider
import app.editor.EditorEffects
import app.editor.TimelineTool
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.editor2.EditorAspectSettingsProvider
import app.editor2.EditorConfig
import app.galdenor.session.AspectSettingsViewModel
import app.media.gallery.DraftManager
import app.media.gallery.createDurationFormatter
import app.media2.VibratorHelper
import app.media2.ViewMode
import app.render.MediaSizeResolver
import app.ui.MultiUriContract
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView
import video2.PlayerPool
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** The trimmer screen, joined as the app joins it, is licence-gated; its view model, given a preview size and player that read no licence, edits and trims. */
@RunWith(RobolectricTestRunner::class)
class VideoTrimmerTest {

    /**
     * Host that gives the fragment a container with the id it is added to, and keeps the clips
     * passed to onTrimmerDone.
     */
    class Host : FragmentActivity(), VideoTrimmerFragment.ActionCallback {
        var done: List<VideoRecordRange>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so views built in this activity resolve the
            // app's theme attributes.
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }

        /**
         * Only the clips are kept; the track data is dropped.
         */
        override fun onTrimmerDone(videos: List<VideoRecordRange>, trackData: TrackData?) { done = videos }
        override fun onTrimmerCancel() = Unit
        override fun onAddVideosFinished() = Unit
        override fun onAction2() = Unit
    }

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Read on each access from the global Koin context.
     */
    private val koin get() = GlobalContext.get()
    /**
     * No file is written at this path here; the URI only names a clip in filesDir.
     */
    private val clip = VideoRecordRange(
        durationMs = 3000, speed = 1f, sourceUri = Uri.fromFile(File(ctx.filesDir, "clip.mp4")),
        drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
    )

    // A preview size that does not read the licence
    private val sizes = Proxy.newProxyInstance(MediaSizeResolver::class.java.classLoader, arrayOf(MediaSizeResolver::class.java)) { _, _, _ -> Size(720, 1280) } as MediaSizeResolver

    /** The trimmer's view model with the app's parts, but a player that never gets ready (the player reads the licence). */
    private fun trimmer(sizes: MediaSizeResolver): VideoTrimmerViewModel {
        // isReady and isSizeSupported answer false and every other call returns null.
        val notReady = Proxy.newProxyInstance(VideoPlayer::class.java.classLoader, arrayOf(VideoPlayer::class.java)) { _, m, _ ->
            if (m.name == "isReady" || m.name == "isSizeSupported") false else null
        } as VideoPlayer
        // One instance goes both to the view model and to AspectSettingsViewModel, so the two
        // share the same settings.
        val aspects = EditorAspectSettingsProvider()
        // Arguments are positional; each plain koin.get() is resolved by the type of its
        // parameter, the two named ones by their qualifiers.
        return VideoTrimmerViewModel(
            ctx, EditorConfig(), EditorAlertShower(), createDurationFormatter(), VideoDecoderFactory,
            koin.get(), koin.get(), sizes, koin.get(), MultiUriContract(), koin.get(), aspects, koin.get(),
            VibratorHelper(ctx), AspectSettingsViewModel(koin.get(), aspects), PlayerPool(VideoPlayerFactory { notReady }),
            koin.get(named("audioDurationExtractor")), koin.get(named("videoDurationExtractor")), false,
            DefaultAspectRatioProvider(), ThumbCollectorRegistry(ctx), TimelineActionsProvider(), EditorEffects()
        )
    }

    /** Runs the main looper until the background work gives a value. */
    private fun <T> await(value: () -> T?): T? {
        // After ten seconds it stops and returns whatever value() gives then, which may be null.
        val end = System.currentTimeMillis() + 10_000
        // Sleeping lets background threads move on, and idling runs what they have posted to the
        // main thread.
        while (value() == null && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return value()
    }

    @Test
    fun openingTheTrimmerStopsAtTheLicenceRefusal() {
        // Unlike the other tests, the view model here takes the MediaSizeResolver from Koin rather
        // than the fixed sizes proxy.
        loadKoinModules(module { viewModel { trimmer(koin.get()) } })

        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The preview size the trimmer asks for is licensed: the refusal stops the screen before it shows a clip.
        val error = assertThrows(Exception::class.java) {
            // commitNow runs the fragment's creation inside the lambda, so a failure during it is
            // caught by assertThrows.
            host.supportFragmentManager.beginTransaction()
                .add(app.R.id.videoCreationFragmentContainer, VideoTrimmerFragment.newInstance(VideoRangeList(listOf(clip)), null, false))
                .commitNow()
        }
        // The licence message may be wrapped, so the whole cause chain is searched.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it.message.orEmpty().contains("license token is undefined") })
        assertNull(host.done)
    }

    @Test
    fun aTrimmerEditWritesTheSessionAndKeepsTheDraft() {
        val session = koin.get<EditorApi>()
        val drafts = koin.get<DraftManager>()
        // Taken before the edit so the asserts can compare the draft after it.
        val draft = drafts.getCurrentDraft()
        val viewModel = trimmer(sizes)
        viewModel.setup(listOf(clip), true, null)

        viewModel.onTimelineAction(TimelineTool.ROTATE)

        // singleOrNull gives null for zero or several records, and a record that is not yet turned
        // 90 degrees gives null too, so await keeps polling until the session holds exactly the
        // rotated clip.
        val saved = await { session.secondaryControl?.videoRecords?.singleOrNull()?.takeIf { it.rotation == Rotation.ROTATION_90 } }
        assertEquals(clip.getContentUri(), saved?.contentUri)
        assertTrue(draft.dir.exists())
        assertEquals(draft.dir, drafts.getCurrentDraft().dir)
    }

    /** The trim strip as the trimmer screen joins it to its view model; each range it reports is added to ranges. */
    private fun trimStrip(ranges: MutableList<Range<Long>>): TrimmerView {
        val viewModel = trimmer(sizes)
        viewModel.setup(listOf(clip), true, null)
        // The view belongs to a fresh host but is never attached, so trimStrip lays it out by
        // hand.
        val view = TrimmerView(Robolectric.buildActivity(Host::class.java).setup().get())
        view.actionCallback = object : TrimmerView.ActionCallback {
            override fun onThumbParamsChanged(thumbParams: TrimmerView.ThumbParams) = viewModel.setTrimmerThumbsParams(thumbParams)
            override fun onPositionChanged(selectionRangeMs: Range<Long>, positionMs: Long, userAction: Boolean) {
                ranges += selectionRangeMs
                viewModel.applyTrimRange(selectionRangeMs, positionMs, true, userAction)
            }
        }
        // Lays out 1080 by 300 pixels; every touch below uses y = 150, the vertical middle.
        view.layout(0, 0, 1080, 300)
        viewModel.onTimelineAction(TimelineTool.TRIM)
        // The !! fails the test if no trim result arrives within await's ten seconds.
        view.setParams(await { viewModel.trimResults.value?.peekContent() }!!)
        return view
    }

    /**
     * Each call obtains a new event with down time and event time 0 at the given x.
     */
    private fun TrimmerView.touch(action: Int, x: Float) = onTouchEvent(MotionEvent.obtain(0, 0, action, x, 150f, 0))

    @Test
    fun trimHandlesStayInsideTheClip() {
        val ranges = mutableListOf<Range<Long>>()
        val view = trimStrip(ranges)

        // The right handle dragged past the left one
        val x = view.imageAreaStart + view.imageAreaWidth + 1f
        // One pixel past the right end of the image area, where the right handle is grabbed.
        view.touch(MotionEvent.ACTION_DOWN, x)
        // Drags to x = 0, left of the whole strip and past the left handle.
        view.touch(MotionEvent.ACTION_MOVE, 0f)
        view.touch(MotionEvent.ACTION_UP, 0f)

        // More than one range shows the drag was reported; each must lie within 0..3000 ms, the
        // clip's length, and stay non-empty.
        assertTrue(ranges.toString(), ranges.size > 1 && ranges.all { it.lower >= 0 && it.upper <= 3000 && it.lower < it.upper })
    }

    @Test
    fun aDragThatTheParentCancelsLetsTheNextTouchTakeTheOtherHandle() {
        val ranges = mutableListOf<Range<Long>>()
        val view = trimStrip(ranges)
        val right = view.imageAreaStart + view.imageAreaWidth + 1f
        view.touch(MotionEvent.ACTION_DOWN, right)
        // The drag of the right handle ends in a cancel instead of an up.
        view.touch(MotionEvent.ACTION_CANCEL, right)

        // The left handle dragged to the middle
        val left = view.imageAreaStart - 1f
        val middle = view.imageAreaStart + view.imageAreaWidth / 2f
        view.touch(MotionEvent.ACTION_DOWN, left)
        view.touch(MotionEvent.ACTION_MOVE, middle)
        view.touch(MotionEvent.ACTION_UP, middle)

        // The left edge moved in from 0 while the right edge stayed at 3000 ms, so the second
        // touch took the left handle.
        assertTrue(ranges.toString(), ranges.last().lower > 0 && ranges.last().upper == 3000L)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFlingOnTheThumbStripKeepsScrollingFrameAfterFrame() {
        val viewModel = trimmer(sizes)
        // five minutes, more than the strip's two-minute screen, so the strip scrolls
        viewModel.setup(listOf(clip.copy(durationMs = 300_000, playToMs = 300_000)), true, null)
        ShadowView.setUseRealDrawTraversals(true) // an invalidated view is drawn in the next frame
        // The view is set as content so it is attached and invalidation schedules frames.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val view = TrimmerView(host)
        val starts = mutableListOf<Long>()
        view.actionCallback = object : TrimmerView.ActionCallback {
            override fun onThumbParamsChanged(thumbParams: TrimmerView.ThumbParams) = viewModel.setTrimmerThumbsParams(thumbParams)
            override fun onPositionChanged(selectionRangeMs: Range<Long>, positionMs: Long, userAction: Boolean) { starts += selectionRangeMs.lower }
        }
        host.setContentView(view)
        viewModel.onTimelineAction(TimelineTool.TRIM)
        view.setParams(await { viewModel.trimResults.value?.peekContent() }!!)

        // A quick swipe to the left across the middle of the strip
        val (t, x) = SystemClock.uptimeMillis() to view.imageAreaStart + view.imageAreaWidth / 2f
        // Down at x + 60, move to x after 10 ms, up at x - 60 after 20 ms: 120 pixels leftwards in
        // 20 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 60, 150f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 150f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x - 60, 150f, 0))
        // Drops the starts reported during the touch, so only those from frames after the swipe
        // are counted.
        starts.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Resets the global shadow setting so later tests do not draw real traversals.
        ShadowView.setUseRealDrawTraversals(false)

        // More than five distinct starts, never decreasing, means the window kept moving later
        // into the clip over many frames.
        assertTrue(starts.toString(), starts.distinct().size > 5 && starts.zipWithNext().all { (a, b) -> a <= b })
    }
}
