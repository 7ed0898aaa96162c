package app.audio.decode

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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import video.ExportSizeResolver
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FrameExtractorTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val sizes = ExportSizeResolver(DefaultAspectRatioProvider())
    private val renderers = MaskVideoRendererFactory(
        CachedPlayerProvider(sizes, PerformanceResolutionProvider(HardwareClassDetector()), DefaultAspectRatioProvider(), 1,
            NoOpSurfaceListener()), sizes
    )

    private fun frameOf(uri: Uri) = FrameExtractor.extractFrame(
        ctx, renderers, VideoDecoderFactory, uri, Effects(), 500, Size(64, 112), VideoDrawParams(VideoScaleType.CenterCrop)
    )

    @Test
    fun missingClipGivesNoFrame() {
        assertNull(frameOf(Uri.fromFile(File(ctx.cacheDir, "none.mp4"))))
    }
}
