/*
 * Draws two lines of text into a bitmap with createTextBitmap under Robolectric's native graphics
 * mode. It checks the bitmap's size against the paint's measurements and that the background is
 * actually filled.
 */
package textimage

import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.view.Gravity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextImageRendererTest {

    @Test
    fun linesAreDrawnIntoABitmapSizedToTheLongestLine() {
        val paint = TextPaint().apply { textSize = 40f; color = Color.WHITE }
        val background = Paint().apply { color = Color.RED }
        val lines = listOf("Hi", "Hello there")

        val bitmap = createTextBitmap(lines, paint, background, true, Gravity.CENTER, 8f, 4f)

        // Expected width is the longest line's measured width plus 0.5 and 16, which is twice the
        // 8f passed in.
        assertEquals((paint.measureText("Hello there") + 0.5f + 16f).toInt(), bitmap.width)
        // Each of the two lines adds its font height (descent minus ascent) plus 0.5, then 16 is
        // added once. The 4f argument plays no part in the expected size.
        assertEquals(((paint.descent() - paint.ascent() + 0.5f) * 2 + 16f).toInt(), bitmap.height)
        // the filled background of the long line reaches its middle
        assertNotEquals(0, Color.alpha(bitmap.getPixel(bitmap.width / 2, bitmap.height * 3 / 4)))
    }
}
