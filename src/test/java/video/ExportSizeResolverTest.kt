/*
 * Checks the frame sizes that ExportSizeResolver gives for a target height and an aspect ratio. It
 * covers the fallback to DefaultAspectRatioProvider when the ratio is 0 or as narrow as 0.4. It
 * also checks that asking resolveSize for Resolution.FHD throws in this setup.
 */
package video

import android.util.Size
import app.media2.DefaultAspectRatioProvider
import app.render.Resolutions.Resolution
import com.fenriro.sdk.core.AspectRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportSizeResolverTest {

    private val resolver = ExportSizeResolver(DefaultAspectRatioProvider())

    @Test
    fun heightAndAspectGiveAnEvenSizedFrame() {
        assertEquals(Size(1280, 720), resolver.resolveSizeForHeight(720, AspectRatio(16.0 / 9)))
        // For the 9:16 ratio the 720 becomes the width and the other side becomes 1280. The
        // expected sizes are the landscape case with its sides swapped.
        assertEquals(Size(720, 1280), resolver.resolveSizeForHeight(720, AspectRatio(9.0 / 16)))
        // 720 / 0.75 = 960; 4:3 on 721 gives 962 x 722 after rounding up to even sides
        assertEquals(Size(962, 722), resolver.resolveSizeForHeight(721, AspectRatio(4.0 / 3)))
    }

    @Test
    fun missingOrExtremeAspectFallsBackToTheDefaultRatio() {
        // no aspect: the provider's 9:16
        assertEquals(Size(720, 1280), resolver.resolveSizeForHeight(720, AspectRatio(0.0)))
        // 0.4 keeps the fallback's height of 1280
        assertEquals(Size(512, 1280), resolver.resolveSizeForHeight(720, AspectRatio(0.4)))
    }

    @Test
    fun resolutionCapNeedsTheLicence() {
        // No licence is set up in this test, so the capped FHD resolution must end in an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            resolver.resolveSize(Resolution.FHD, AspectRatio(9.0 / 16))
        }
    }
}
