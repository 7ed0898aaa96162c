/*
 * Checks that addWatermark returns a separate Effects whose visual stack holds one
 * WatermarkEffect, built from a bitmap provider. It also checks that nothing is added when the
 * provider has no bitmap.
 */
package watermark

import android.util.Size
import com.fenriro.sdk.ve.effects.Effects
import effects.util.addWatermark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatermarkOnEffectsTest {

    @Test
    fun unlicensedPlaybackGetsTheWatermarkOnTopOfACopy() {
        val effects = Effects()
        val factory = BitmapWatermarkFactory(ResourceBitmapProvider(RuntimeEnvironment.getApplication()))

        val marked = effects.addWatermark(factory, WatermarkAlignment.CenterAlignment)

        // The receiver keeps an empty visual stack, so the watermark exists only on the Effects
        // object that addWatermark returns.
        assertTrue(effects.visualStack.isEmpty())
        val watermark = marked.visualStack.single().drawable
        assertTrue(watermark is WatermarkEffect)
        // Creating and releasing a renderer for a 1080 x 1920 frame only has to complete without
        // throwing.
        watermark.createEffectRenderer(Size(1080, 1920)).release()
    }

    @Test
    fun noPictureMeansNoWatermark() {
        val marked = Effects().addWatermark(BitmapWatermarkFactory(object : BitmapProvider {
            override val bitmap: android.graphics.Bitmap? = null
        }), WatermarkAlignment.CenterAlignment)
        // A provider whose bitmap is null leaves the returned visual stack empty, with no
        // WatermarkEffect added.
        assertEquals(0, marked.visualStack.size)
    }
}
