package app.timeline2

import testclips.makeTestClip
import android.net.Uri
import app.media2.ViewMode
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRecordRange
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Clip windows on the global timeline: edges snap to frames of the source, clips follow each other. */
@RunWith(RobolectricTestRunner::class)
class VideoTimelineTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun clip(uri: Uri, fromMs: Long, toMs: Long) = VideoRecordRange(
        durationMs = 2000, speed = 1f, sourceUri = uri, playFromMs = fromMs, playToMs = toMs,
        drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
    )

    @Test
    fun windowsSnapToFramesAndFollowEachOther() {
        // 2 s at 10 fps, a key frame every 5 frames
        val file = makeTestClip(context, File(context.filesDir, "clip.mp4"), seconds = 2, keyFrameEvery = 5)
        val missing = Uri.fromFile(File(context.filesDir, "missing.mp4"))

        val timeline = VideoTimeline(context)
        timeline.setVideoRanges(listOf(clip(Uri.fromFile(file), 250, 1250), clip(missing, 0, 700), clip(Uri.fromFile(file), 0, 500)))

        // 250..1250 ms becomes the frames at 300 and 1200 ms
        assertEquals(300_000L, timeline[0].startUs)
        assertEquals(1_200_000L, timeline[0].endUs)
        // an unreadable source keeps the clip's own bounds
        assertEquals(700_000L, timeline[1].durationUs)
        assertEquals(900L + 700L + 100L, timeline.toGlobalPosition(2, 100))
    }
}
