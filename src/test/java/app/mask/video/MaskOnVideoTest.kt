/*
 * Checks the mask-on-video renderer that MaskVideoRendererFactory builds over a cached player
 * provider. It covers the renderer's size before the first frame and the loading and loaded events
 * it reports as one mask is set, cleared and set again.
 */
package app.mask.video

import android.net.Uri
import android.util.Size
import app.effects2.CachedPlayerProvider
import app.media2.DefaultAspectRatioProvider
import app.render.HardwareClassDetector
import app.render.NoOpSurfaceListener
import app.render.PerformanceResolutionProvider
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.UriEffect
import effect.text.SyncMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import video.ExportSizeResolver
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MaskOnVideoTest {

    /**
     * A fake mask whose uuid comes from the uri's bytes, so it is stable per uri.
     * createEffectRenderer throws, so the test fails if the renderer path calls it.
     */
    private class Mask(private val uri: Uri) : UriEffect {
        override fun getUri() = uri
        override fun getUuid(): UUID = UUID.nameUUIDFromBytes(uri.toString().toByteArray())
        override fun getType() = 4
        override fun getCacheKey() = uri.toString()
        override fun getRenderParamsProvider() = RenderParamsProvider { null }
        override fun createEffectRenderer(size: Size): EffectRenderer = throw UnsupportedOperationException()
    }

    @Test
    fun maskOnVideoIsLoadedOnceAndReportedWhenReady() {
        val sizes = ExportSizeResolver(DefaultAspectRatioProvider())
        val faceAr = CachedPlayerProvider(
            sizes, PerformanceResolutionProvider(HardwareClassDetector()), DefaultAspectRatioProvider(), 1, NoOpSurfaceListener()
        )
        val factory = MaskVideoRendererFactory(faceAr, sizes)
        assertTrue(factory.isAvailable())

        val renderer = factory.createRenderer(720, 1280, SyncMode.ASYNCHRONOUS_CONSISTENT)
        val events = mutableListOf<String>()
        renderer.setHandler(object : EffectListener {
            override fun onEffectLoading(effectName: String) { events += "loading $effectName" }
            override fun onEffectLoaded(effectName: String) { events += "loaded $effectName" }
        })
        // until the first frame the effect is 9:16 at the source's resolution
        assertEquals(Size(720, 1280), renderer.size)

        val mask = Mask(Uri.parse("file:///masks/cat"))
        // These four calls give three events. loading appears once, so the mask is loaded once,
        // while loaded is reported twice.
        renderer.setEffect(mask)
        renderer.setEffect(mask)
        renderer.clearMask()
        renderer.setEffect(mask)

        assertEquals(listOf("loading file:///masks/cat", "loaded file:///masks/cat", "loaded file:///masks/cat"), events)
        renderer.release()
    }
}
