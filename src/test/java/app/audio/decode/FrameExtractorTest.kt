/*
 * Checks that FrameExtractor returns no frame for a missing file, and returns a bitmap of the
 * requested size for a real clip. Building the extractor's renderer factory takes a chain of size,
 * resolution and player providers, all set up once per test instance. Robolectric's MediaExtractor
 * shadow only reports tracks that the test registers, so the clip test first adds its track.
 */
package app.audio.decode

import android.media.MediaFormat
import android.net.Uri
import android.util.Size
import app.effects2.CachedPlayerProvider
import app.mask.video.MaskVideoRendererFactory
import app.media2.DefaultAspectRatioProvider
import app.render.HardwareClassDetector
import app.render.NoOpSurfaceListener
import app.render.PerformanceResolutionProvider
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.effects.Effects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import video.ExportSizeResolver
import java.io.File
import testclips.makeTestClip

@RunWith(RobolectricTestRunner::class)
class FrameExtractorTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val sizes = ExportSizeResolver(DefaultAspectRatioProvider())
    private val renderers = MaskVideoRendererFactory(
        CachedPlayerProvider(sizes, PerformanceResolutionProvider(HardwareClassDetector()), DefaultAspectRatioProvider(), 1,
            NoOpSurfaceListener()), sizes
    )

    /**
     * Every call asks for a 64x112 frame at 500 with no effects, drawn centre-cropped.
     */
    private fun frameOf(uri: Uri) = FrameExtractor.extractFrame(
        ctx, renderers, VideoDecoderFactory, uri, Effects(), 500, Size(64, 112), VideoDrawParams(VideoScaleType.CenterCrop)
    )

    @Test
    fun missingClipGivesNoFrame() {
        // The file is never created, so extraction finds no clip and returns null rather than
        // throwing.
        assertNull(frameOf(Uri.fromFile(File(ctx.cacheDir, "none.mp4"))))
    }

    @Test
    fun clipFrameComesOutAsABitmap() {
        val clip = Uri.fromFile(makeTestClip(ctx, File(ctx.cacheDir, "cover.mp4"), seconds = 1))
        // the clip's video track as Robolectric's MediaExtractor tells it (its duration)
        val format = MediaFormat.createVideoFormat("video/mp4v-es", 64, 48).apply { setLong(MediaFormat.KEY_DURATION, 1_000_000) }
        // Without this registration the shadow extractor sees no track for the clip's data source.
        // The 16 bytes are the shadow's sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, clip, null), format, ByteArray(16))
        // The clip is 64x48, yet the bitmap comes out at the requested 64x112 size.
        assertEquals(Size(64, 112), frameOf(clip)!!.run { Size(width, height) })
    }
}
