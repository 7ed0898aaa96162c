package com.fenriro.sdk.veui.ui.widget.timeline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import app.R
import app.media2.ViewMode
import app.timeline.gesture.DragMode
import app.timeline.gesture.TimelinePointersView
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The trimmer's clip timeline: clips end to end at the thumbnail scale, tapped, and trimmed by a pointer. */
@RunWith(RobolectricTestRunner::class)
class TimelineContainerViewTest {

    private val selected = mutableListOf<VideoRecordRange?>()
    private val dragged = mutableListOf<VideoRecordRange>()
    private lateinit var timeline: TimelineContainerView
    private lateinit var clips: TimelineVideoContainerView
    private var position = 0L
    private val seeks = mutableListOf<Long>()

    // Sources are 10 s long: the first clip plays 0..3 s, the second 1..6 s.
    private val first = clip(0, 3000)
    private val second = clip(1000, 6000)

    private fun clip(fromMs: Long, toMs: Long) = VideoRecordRange(
        durationMs = 10000, speed = 1f, sourceUri = Uri.parse("file:///clips/$fromMs.mp4"),
        playFromMs = fromMs, playToMs = toMs,
        drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
    )

    @Before
    fun showTimeline() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        timeline = TimelineContainerView(activity)
        timeline.actionCallback = object : TimelineContainerView.TimelineActionCallback {
            override fun onPositionUpdated(positionMs: Long, isPlaying: Boolean, notifyListeners: Boolean) { position = positionMs }
            override fun formatTimeLabel(durationMs: Long) = "$durationMs"
            override fun getAspectRatio() = 1f
            override fun isZoomEnabled() = true
            override fun onActionStarted(dragMode: DragMode) = Unit
            override fun onThumbParamsChanged(thumbParams: TimelineVideoContainerView.ThumbParams) = Unit
            override fun onRangeSelected(range: VideoRecordRange?) { selected += range }
            override fun onRangeDragged(videoRecordRange: VideoRecordRange) { dragged += videoRecordRange }
            override fun onSeekRequested(positionMs: Long) { seeks += positionMs }
        }
        activity.setContentView(timeline)
        relayout()
        clips = timeline.findViewById(R.id.timelineVideoContainerView)
        // as the trimmer sets it: the strips start at the clips' trimmed-off starts
        timeline.shouldSetThumbsParamsDirectly = true
        timeline.setVideoRanges(listOf(first, second))
        // 10 s of video per 320 px screen: 0.032 px per ms
        timeline.setThumbsMeta(ThumbCollectorThread.ResultVideoThumbsMeta(9_000_000, 8, emptyList(), 10_000_000))
        relayout()
        relayout()
    }

    private fun relayout() {
        ShadowLooper.idleMainLooper()
        timeline.measure(320 or (1 shl 30), 400 or (1 shl 30))
        timeline.layout(0, 0, 320, 400)
        ShadowLooper.idleMainLooper()
    }

    private fun item(index: Int) = clips.getChildAt(index) as TimelinePointersView

    @Test
    fun clipsLieEndToEndAndThePlayheadStopsAtTheirEnd() {
        // time zero is at the middle (160 px); 3 s of the first clip are 96 px
        assertEquals(160f, item(0).x)
        assertEquals(256f, item(1).x)
        assertEquals(96 + 160, clips.imageAreaRange)

        timeline.setPlayerPosition(60_000)
        timeline.draw(Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)))
        assertEquals(-256f, clips.x)

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        item(1).performClick()
        assertEquals(listOf<VideoRecordRange?>(second), selected)
        timeline.setSelectedRange(second)
        relayout()
        assertTrue(item(1).isSelected)
    }

    private fun touch(view: android.view.View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun leftPointerCannotTrimBeforeTheStartOfTheSource() {
        // a selected clip shows its pointers
        timeline.setSelectedRange(second)
        relayout()
        val item = item(1)
        touch(item.leftPointer, MotionEvent.ACTION_DOWN, 0f)
        touch(item, MotionEvent.ACTION_MOVE, 200f)
        // dragged 140 px to the left, further than the 1 s (32 px) the source has before the clip
        touch(item, MotionEvent.ACTION_MOVE, 60f)
        touch(item, MotionEvent.ACTION_UP, 60f)

        assertEquals(1, dragged.size)
        assertEquals(0L, dragged[0].getPlayFromMs())
        assertEquals(6000L, dragged[0].getPlayToMs())
    }

    @Test
    fun aDragStartedOnTheClipRowScrollsTheTimeline() {
        timeline.setPlayerPosition(5000)
        val frame = Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888))
        val row = IntArray(2).also { clips.getLocationInWindow(it) }[1] - IntArray(2).also { timeline.getLocationInWindow(it) }[1] + clips.height / 2f
        // a quick swipe of 60 px to the left; the clip row takes its down, the timeline the rest
        val down = SystemClock.uptimeMillis()
        listOf(300f, 280f, 260f, 240f, 240f).forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            timeline.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, x, row, 0))
        }
        // 5 s (160 px) on by the 40 px moved after the timeline took the swipe: 200 px at 0.032 px per ms
        assertEquals(6250L, position)
        // the fling runs out, then the player moves the timeline again
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        repeat(2) { timeline.draw(frame) }
        timeline.setPlayerPosition(1000)
        timeline.draw(frame)
        assertEquals(-32f, clips.x)
    }

    @Test
    fun zoomingSeeksToTheTimeUnderThePlayhead() {
        timeline.setPlayerPosition(2000)
        // a pinch doubles the scale: 64 px at 0.032 px per ms become 128 px at 0.064, still 2 s
        clips.setScale(2f)
        assertEquals(2000L, seeks.last())
    }
}
