/*
 * Decodes a generated 1 s, 64x48 clip at 10 fps through VideoDecoderFactory into CPU buffers. A
 * listener records the decode parameters and every seek. JUnit builds a new instance for each
 * test, so the listener's lists start empty every time. play() returns FINISHED only after the
 * clip ends, and the assertions rely on that.
 */
package app.audio.decode

import testclips.makeTestClip
import android.net.Uri
import android.util.Size
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.media.CallbackEvent
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.VideoPlayer
import com.fenriro.sdk.ve.media.VideoSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoDecodeTest {

    private val context = RuntimeEnvironment.getApplication()

    private val listener = object : VideoSource.Listener {
        var params: DecodeParams? = null
        val seeks = mutableListOf<Long>()
        override fun onDecodeParams(params: DecodeParams) {
            this.params = params
        }

        override fun getFormatDrawParams() =
            VideoSource.Listener.FormatDrawParams(VideoDrawParams(VideoScaleType.CenterCrop), Size(32, 24))

        override fun onFrameReady(presentationTimeRangeUs: LongRange, outputBufferIndex: Int) = Unit

        override fun onSeekPerformed(startTimeUs: Long) {
            seeks += startTimeUs
        }
    }

    /** 1 s at 10 fps, 64x48; the test source's first luma byte changes every frame. */
    private fun clip(): Uri {
        val clip = makeTestClip(context, File(context.cacheDir, "decode.mp4"), seconds = 1)
        return Uri.fromFile(clip)
    }

    @Test
    fun clipFramesAreDecodedToCpuBuffers() {
        val times = mutableListOf<Long>()
        val sizes = mutableSetOf<Int>()
        // Each buffer is checked against the frame size that the decode parameters report.
        val output = CallbackEvent { params, _, buffer, timestamp, _ ->
            times += timestamp
            sizes += buffer.remaining()
            assertEquals(params.frameByteSize, buffer.remaining())
        }

        val source = VideoDecoderFactory.create(context, clip(), output, listener)

        assertEquals(VideoPlayer.PlayState.FINISHED, source.play())
        // Ten frames, at 0, 100,000 … 900,000 µs.
        assertEquals(List(10) { it * 100_000L }, times)
        // 64 × 48 = 3072 luma bytes plus half that again for 4:2:0 chroma gives 4608. These are
        // the clip's dimensions, not the 32x24 draw size the listener reports.
        assertEquals(setOf(64 * 48 * 3 / 2), sizes)
        assertEquals(64 * 48 * 3 / 2, listener.params!!.frameByteSize)
    }

    @Test
    fun seekRestartsDecodingAtThePosition() {
        val times = mutableListOf<Long>()
        val source = VideoDecoderFactory.create(context, clip(), CallbackEvent { _, _, _, t, _ -> times += t }, listener)

        // The seek comes before play, so decoding starts at 0.5 s.
        source.seekTo(500_000L)
        assertEquals(VideoPlayer.PlayState.FINISHED, source.play())

        assertEquals(listOf(500_000L), listener.seeks)
        assertEquals(500_000L, times.first())
        // Frames at 0.5, 0.6, 0.7, 0.8 and 0.9 s make five.
        assertTrue(times.size == 5)
    }
}
