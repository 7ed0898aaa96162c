/*
 * Checks the four corner points that WatermarkAlignment.computeBounds produces for a 270 x 480
 * watermark in a 1080 x 1920 frame. It covers two corner alignments with margins and the centred
 * alignment.
 */
package watermark

import android.util.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatermarkAlignmentTest {

    private fun corners(alignment: WatermarkAlignment): FloatArray {
        val buffer = alignment.computeBounds(Size(1080, 1920), Size(270, 480)).buffer
        // Copies the eight floats out of the bounds buffer, then rewinds it so a later read starts
        // again at the first corner.
        return FloatArray(8).also { buffer.get(it); buffer.rewind() }
    }

    /**
     * Top-right: the right edge is 1080 - 20 = 1060, the left edge 1060 - 270 = 790, the top 30
     * and the bottom 30 + 480 = 510.
     */
    @Test
    fun watermarkSitsAtItsCornerInsideTheMargins() {
        // top-left, top-right, bottom-left, bottom-right as x, y pairs
        assertArrayEquals(
            floatArrayOf(790f, 30f, 1060f, 30f, 790f, 510f, 1060f, 510f),
            corners(WatermarkAlignment.TopRightAlignment(marginTopPx = 30f, marginRightPx = 20f)),
            0f
        )
        // Bottom-left: the left edge is at the margin of 10, the right edge 10 + 270 = 280, the
        // bottom 1920 - 40 = 1880 and the top 1880 - 480 = 1400.
        assertArrayEquals(
            floatArrayOf(10f, 1400f, 280f, 1400f, 10f, 1880f, 280f, 1880f),
            corners(WatermarkAlignment.BottomLeftAlignment(marginBottomPx = 40f, marginLeftPx = 10f)),
            0f
        )
    }

    @Test
    fun centredWatermarkLeavesEqualSpaceOnEachSide() {
        // Centred: x starts at (1080 - 270) / 2 = 405 and y at (1920 - 480) / 2 = 720, leaving 405
        // and 720 pixels on opposite sides.
        assertArrayEquals(
            floatArrayOf(405f, 720f, 675f, 720f, 405f, 1200f, 675f, 1200f),
            corners(WatermarkAlignment.CenterAlignment),
            0f
        )
    }
}
