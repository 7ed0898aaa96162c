/*
 * Exercises EffectRegistry under Robolectric: finding a transition by id, then building it and
 * rendering it once. It also builds a colour effect from a LUT picture file and rejects a picture
 * whose shape fits no cube. Finally it keeps the licensed effect lists closed and maps class names
 * and classes to export identifiers.
 */
package video.effect

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Size
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.effects.ve.equalizer.RobotEqualizerEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EffectRegistryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun transitionChosenByIdIsBuiltAndDrawnOverAFrame() {
        val providers = EffectRegistry.getTransitionProviders(context)
        // All ten providers must carry both a title and a thumbnail resource; 0 is Android's value
        // for no resource.
        assertEquals(10, providers.size)
        assertTrue(providers.all { it.titleRes != 0 && it.thumbRes != 0 })

        val fade = providers.first { it.id == "fade" }
        assertEquals("Fade", context.getString(fade.titleRes))
        val effect = fade.provide() as RenderableEffect
        assertEquals(8, effect.type)
        val renderer = effect.createEffectRenderer(Size(64, 64))
        // A single render into a 64 x 64 frame only has to complete without throwing. The renderer
        // is released afterwards.
        renderer.render(1, 0, null, 0.25f, 0.04f)
        renderer.release()
    }

    @Test
    fun lutPictureFileBecomesAColourEffect() {
        // a 4 x 4 x 4 cube as a strip of four 4 x 4 tiles
        val strip = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val file = File(context.cacheDir, "lut.png")
        // PNG is lossless, so the file decodes back to the same 16 x 4 grey strip.
        file.outputStream().use { strip.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val effect = EffectRegistry.createFileEffect(file.path, Size(720, 1280))
        assertEquals(0, effect.type)
        // The file path serves as the cache key, so a new picture written to the same path gets
        // the same key.
        assertEquals(file.path, effect.cacheKey)
        effect.createEffectRenderer(Size(720, 1280)).release()

        // no cube fits a 10 x 10 picture
        Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).also { bad ->
            file.outputStream().use { bad.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The same path now holds the 10 x 10 picture. The failure therefore comes from the
        // picture's shape, not from a missing file.
        assertThrows(RuntimeException::class.java) { EffectRegistry.createFileEffect(file.path, Size(720, 1280)) }
    }

    @Test
    fun licensedListsStayClosedWithoutALicence() {
        // Both lists throw IllegalArgumentException when no licence is set up, rather than
        // returning empty lists.
        assertThrows(IllegalArgumentException::class.java) { EffectRegistry.getEnabledVisualEffects(context) }
        assertThrows(IllegalArgumentException::class.java) { EffectRegistry.getEnabledEqualizerEffects(context) }
    }

    @Test
    fun exportNamesEffectsByTheirClass() {
        assertEquals("heat_map", EffectRegistry.findIdentifierByClassName("HeatMapDrawable"))
        assertEquals("spin", EffectRegistry.findIdentifierByClassName("SpinTransitionDrawable"))
        assertNull(EffectRegistry.findIdentifierByClassName("Unknown"))
        // A class the registry knows maps to its numeric id. A class it does not know, such as
        // String, gives -1.
        assertEquals(305L, EffectRegistry.getEffectId(RobotEqualizerEffect::class.java))
        assertEquals(-1L, EffectRegistry.getEffectId(String::class.java))
    }
}
