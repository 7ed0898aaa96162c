/*
 * Checks frame and key-frame lookups on a 2 s clip at 10 fps with a key frame every 5 frames.
 * Frames start every 100,000 µs, and key frames fall every 500,000 µs.
 */
package app.audio.decode

import testclips.makeTestClip
import android.media.MediaFormat
import android.net.Uri
import com.fenriro.sdk.ve.media.FFmpegMediaExtractor
import com.fenriro.sdk.ve.media.MediaInfoCache
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SeekExtractorTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var uri: Uri

    /** 2 s at 10 fps with a key frame every 5 frames (0, 0.5, 1 and 1.5 s). */
    @Before
    fun makeClip() {
        val clip = makeTestClip(context, File(context.filesDir, "clip.mp4"), seconds = 2, keyFrameEvery = 5)
        uri = Uri.fromFile(clip)
    }

    @Test
    fun clipEdgesSnapToFramesOfTheirKeyFrameGroup() {
        CachedSeekExtractor(context, uri, true).use {
            // 1.25 s falls between the frames at 1.2 s and 1.3 s. The previous lookup gives 1.2 s
            // and the next gives 1.3 s, while a time exactly on a frame (1.0 s) comes back
            // unchanged.
            assertEquals(1_200_000L, it.previousSyncTime(1_250_000L))
            assertEquals(1_300_000L, it.nextSyncTime(1_250_000L))
            assertEquals(1_000_000L, it.nextSyncTime(1_000_000L))
            // a second lookup of the same time comes from the seek cache
            assertEquals(1_200_000L, it.previousSyncTime(1_250_000L))
        }
    }

    @Test
    fun keyFramesTimeRangeAndFormatOfAClip() {
        val extractor = FFmpegMediaExtractor.create(context, uri, true)!!

        // With 5 frames at 0.1 s each, the key frames fall every 0.5 s.
        assertEquals(listOf(0L, 500_000L, 1_000_000L, 1_500_000L), MediaInfoCache.getKeyFrames(uri, extractor))
        // The range ends at 1.9 s, the start of the 20th frame, while the track duration below is
        // the full 2.0 s.
        assertEquals(0L..1_900_000L, MediaInfoCache.getTimeRange(uri, extractor))
        assertEquals(2_000_000L, extractor.trackFormat.getLong(MediaFormat.KEY_DURATION))
        assertEquals(64, extractor.trackFormat.getInteger(MediaFormat.KEY_WIDTH))
        // The extractor is created outside use {}, so it is released by hand.
        extractor.release()
    }
}
