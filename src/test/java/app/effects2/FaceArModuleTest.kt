/*
 * Checks the Koin wiring of FaceArModule and the engines it produces. The application has already
 * started Koin. Each test adds its modules to that context and records them in modules, so the
 * @After method can remove exactly those modules. Without face AR, the first test gets a software
 * MediaRendererImpl whose engine reports the timestamp of the last frame it was given. The second
 * shows that the renderer on capable hardware fails to resolve at the licence check. The third
 * builds CachedPlayerProvider directly and loads an effect folder, reading its config.json.
 */
package app.effects2

import android.util.Size
import app.media2.AspectRatioProvider
import app.media2.DefaultAspectRatioProvider
import app.render.EditorUtilityManager
import app.render.HardwareClassDetector
import app.render.HardwareClassProvider
import app.render.MediaRenderer
import app.render.MediaRendererImpl
import app.render.MediaSizeResolver
import app.render.NoOpSurfaceListener
import app.render.PerformanceClass
import app.render.PerformanceResolutionProvider
import app.render.ResolutionProvider
import com.fenriro.sdk.core.params.CameraOrientation
import com.fenriro.sdk.core.params.FullImageDataParams
import effect.text.TextOnMaskInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import video.ExportSizeResolver
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class FaceArModuleTest {

    /**
     * Shared by the test and unload(): each test appends what it loads, and unloadKoinModules
     * removes just those modules. Later tests then resolve against the application's own
     * definitions again.
     */
    private val modules = mutableListOf<Module>()

    @After
    fun unload() {
        unloadKoinModules(modules)
    }

    @Test
    fun withoutFaceArTheSoftwareEngineDrawsTheLatestFrame() {
        modules += FaceArModule().module
        modules += module {
            single<HardwareClassProvider> { HardwareClassDetector() }
            single<ResolutionProvider> { PerformanceResolutionProvider(get()) }
            single<AspectRatioProvider> { DefaultAspectRatioProvider() }
            single<MediaSizeResolver> { ExportSizeResolver(get()) }
            // The named boolean false selects the path without face AR, which is checked below.
            single(named("licenseSupportsFaceAR")) { false }
        }
        // the application has started Koin; the render modules join it
        loadKoinModules(modules)
        val koin = GlobalContext.get()

        val renderer = koin.get<MediaRenderer>()
        assertTrue(renderer is MediaRendererImpl)
        assertFalse(renderer.isSupported())
        assertTrue(koin.get<EditorUtilityManager>() is NoOpSurfaceListener)

        val engine = renderer.createEngine(Size(2, 2))
        engine.surfaceCreated(2, 2)
        // Before any frame has been processed, draw returns -1.
        assertEquals(-1L, engine.draw())
        // 16 bytes holds 2x2 pixels at 4 bytes each, matching the 2x2 engine size.
        val rgba = ByteBuffer.allocateDirect(16)
        engine.processFullImage(
            FullImageDataParams(2, 2, rgba, null, null, 8, 0, 0, 4, 0, 0, CameraOrientation.DEG_0, false, 0, 1),
            40L
        )
        // After processFullImage with timestamp 40, draw returns that same 40.
        assertEquals(40L, engine.draw())
        engine.surfaceDestroyed()
    }

    @Test
    fun onFaceArHardwareTheRendererIsChosenByTheLicence() {
        // Only the hardware class is overridden here. With it, resolving MediaRenderer ends up at
        // the licence check.
        modules += module { single<HardwareClassProvider> { object : HardwareClassProvider { override fun getHardwareClass() = PerformanceClass.PERF_C3_MEDIUM } } }
        loadKoinModules(modules)
        // the app's FaceArModule reads the licence, which the stand-in refuses
        val refusal = generateSequence(runCatching { GlobalContext.get().get<MediaRenderer>() }.exceptionOrNull()) { it.cause }.last()
        assertTrue("$refusal", "License is unknown" in refusal.message.orEmpty())
    }

    @Test
    fun faceArEngineLoadsAnEffectFolderAndTalksToIt() {
        val resolver = ExportSizeResolver(DefaultAspectRatioProvider())
        val provider = CachedPlayerProvider(
            resolver, PerformanceResolutionProvider(HardwareClassDetector()), DefaultAspectRatioProvider(), 2, NoOpSurfaceListener()
        )
        // Makes a "mask" folder under filesDir with a config.json. Its recordDuration of 15 comes
        // back as 15_000 in effectDuration, which is 15 × 1000.
        val effectDir = File(RuntimeEnvironment.getApplication().filesDir, "mask").apply { mkdirs() }
        File(effectDir, "config.json").writeText("""{"recordDuration": 15}""")

        val engine = provider.createEngine(Size(64, 64))
        val info = engine.createEffect(effectDir.path)
        assertEquals(15_000L, info.effectDuration)

        val activated = mutableListOf<String>()
        // The listener has already run once with the folder path when the call returns, as the
        // next assert shows.
        engine.loadEffectWithListener(effectDir.path) { activated += it }
        assertEquals(listOf(effectDir.path), activated)
        engine.setDeviceConfig(TextOnMaskInfo("top", "Hi", 0xFFFF0000.toInt()))
        engine.clearEffects()
        engine.loadEffect(effectDir.path)
        // Unlike the MediaRendererImpl in the first test, this provider reports itself as
        // supported.
        assertTrue(provider.isSupported())
    }
}
