/*
 * Describes where a watermark sits on screen and converts that into four corner points. Each
 * corner variant offsets the watermark from its two edges by its margins, which default to zero,
 * while the centre variant splits the spare space equally. computeBounds takes the screen and
 * watermark sizes in pixels and returns the corners in the order top-left, top-right, bottom-left,
 * bottom-right, each given as x then y.
 */
package watermark

import android.util.Size
import com.fenriro.sdk.core.effects.FloatQuadParams

sealed class WatermarkAlignment {

    object CenterAlignment : WatermarkAlignment()

    class TopLeftAlignment(
        val marginTopPx: Float = 0f,
        val marginLeftPx: Float = 0f
    ) : WatermarkAlignment()

    class TopRightAlignment(
        val marginTopPx: Float = 0f,
        val marginRightPx: Float = 0f
    ) : WatermarkAlignment()

    class BottomLeftAlignment(
        val marginBottomPx: Float = 0f,
        val marginLeftPx: Float = 0f
    ) : WatermarkAlignment()

    class BottomRightAlignment(
        val marginBottomPx: Float = 0f,
        val marginRightPx: Float = 0f
    ) : WatermarkAlignment()

    /**
     * Nothing is clamped, so a watermark plus margins larger than the screen yields negative or
     * off-screen coordinates.
     */
    fun computeBounds(
        screenSize: Size,
        waterSize: Size,
    ): FloatQuadParams =
        when (this) {
            is TopLeftAlignment -> {
                // Example: marginTopPx 10, marginLeftPx 20 and a 100x50 watermark give x from 20
                // to 120 and y from 10 to 60.
                FloatQuadParams(
                    marginLeftPx, marginTopPx,
                    marginLeftPx + waterSize.width, marginTopPx,
                    marginLeftPx, marginTopPx + waterSize.height,
                    marginLeftPx + waterSize.width, marginTopPx + waterSize.height
                )
            }

            is TopRightAlignment -> {
                // Example: screen width 1080, watermark width 200 and right margin 16 give x from
                // 864 to 1064.
                FloatQuadParams(
                    screenSize.width - waterSize.width - marginRightPx, marginTopPx,
                    screenSize.width - marginRightPx, marginTopPx,
                    screenSize.width - waterSize.width - marginRightPx, marginTopPx + waterSize.height,
                    screenSize.width - marginRightPx, marginTopPx + waterSize.height
                )
            }

            is BottomLeftAlignment -> {
                // Same as top-left, but measured up from the bottom edge by marginBottomPx.
                FloatQuadParams(
                    marginLeftPx, screenSize.height - waterSize.height - marginBottomPx,
                    marginLeftPx + waterSize.width, screenSize.height - waterSize.height - marginBottomPx,
                    marginLeftPx, screenSize.height - marginBottomPx,
                    marginLeftPx + waterSize.width, screenSize.height - marginBottomPx
                )
            }

            is BottomRightAlignment -> {
                // Example: a 1080x1920 screen, a 200x100 watermark and margins of 16 give x from
                // 864 to 1064 and y from 1804 to 1904.
                FloatQuadParams(
                    screenSize.width - waterSize.width - marginRightPx, screenSize.height - waterSize.height - marginBottomPx,
                    screenSize.width - marginRightPx, screenSize.height - waterSize.height - marginBottomPx,
                    screenSize.width - waterSize.width - marginRightPx, screenSize.height - marginBottomPx,
                    screenSize.width - marginRightPx, screenSize.height - marginBottomPx
                )
            }

            is CenterAlignment -> {
                // Example: width 1080 and watermark width 200 give x from 440 to 640; dividing by
                // 2f keeps fractions, so odd differences produce .5 coordinates.
                FloatQuadParams(
                    (screenSize.width - waterSize.width) / 2f, (screenSize.height - waterSize.height) / 2f,
                    screenSize.width - (screenSize.width - waterSize.width) / 2f, (screenSize.height - waterSize.height) / 2f,
                    (screenSize.width - waterSize.width) / 2f, screenSize.height - (screenSize.height - waterSize.height) / 2f,
                    screenSize.width - (screenSize.width - waterSize.width) / 2f, screenSize.height - (screenSize.height - waterSize.height) / 2f
                )
            }
        }

}
