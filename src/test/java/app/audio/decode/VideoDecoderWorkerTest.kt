/*
 * Runs VideoDecoderWorker over the second half of a generated 1 s clip at 10 fps and records every
 * event it reports. decode() returns only after the range is done, so the list is complete when
 * the assertions run.
 */
package app.audio.decode

import testclips.makeTestClip
import android.net.Uri
import android.util.Size
import app.media2.ViewMode
import app.video.decode.BarrierSync
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.media.MediaEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoDecoderWorkerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun workerDecodesItsRangeToBufferEventsAndEnds() {
        val clip = makeTestClip(context, File(context.cacheDir, "worker.mp4"), seconds = 1)
        // Playback runs from 500 ms to 1000 ms of a 1000 ms clip at normal speed.
        val range = VideoRecordRange(
            durationMs = 1000L, speed = 1f, sourceUri = Uri.fromFile(clip), playFromMs = 500L, playToMs = 1000L,
            drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
        )
        // onEvent may hand over null events, so the list keeps them.
        val events = mutableListOf<DecoderEvent?>()
        val callback = object : VideoDecoderWorker.WorkerCallback {
            // Returning false makes the worker deliver frames as BufferEvents instead of through a
            // surface.
            override fun useSurfaceOutput() = false
            override fun onEvent(worker: VideoDecoderWorker, event: DecoderEvent?) {
                events += event
            }
            override fun onOutputSelected(selectedOutput: MediaEvent) = Unit
        }

        VideoDecoderWorker(context, VideoDecoderFactory, { BarrierSync() }, Size(32, 24), range, callback, null).decode()

        // the range starts at 0.5 s: the worker seeks there first
        assertEquals(DecoderEvent.SeekEvent(500_000L), events.first())
        val frames = events.filterIsInstance<DecoderEvent.BufferEvent>()
        // These are frame times from 0.5 s up to 0.9 s, the last frame before the 1.0 s end of the
        // range.
        assertEquals(listOf(500_000L, 600_000L, 700_000L, 800_000L, 900_000L), frames.map { it.presentationTimeUs })
        assertEquals(DecoderEvent.EndOfStreamEvent, events.last())
    }
}
