/*
 * Renderable effect that draws a watermark scaled so its longer side spans a quarter of the
 * matching video dimension. The first createEffectRenderer call scales the bitmap, computes its
 * corner bounds through the alignment and caches both, and later calls reuse them.
 * getRenderParamsProvider depends on that first call, because params is assigned only there.
 */
package watermark

import android.graphics.Bitmap
import android.util.Size
import app.effects.render.BitmapRenderer
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

class WatermarkEffect(initialBitmap: Bitmap, private val alignment: WatermarkAlignment) : RenderableEffect {

    private val bitmap = initialBitmap
    private lateinit var drawBitmap: Bitmap
    private lateinit var params: RenderParamsProvider
    private val uuid = UUID.randomUUID()

    override fun getCacheKey(): String = bitmap.toString()

    private fun createScaledWatermark(
        bitmap: Bitmap,
        watermarkAlignment: WatermarkAlignment,
        videoSize: Size
    ): Pair<Bitmap, RenderParamsProvider> {
        // Example: a 400x200 bitmap on video 1920 wide gives k = 0.25 * 1920 / 400 = 1.2, so the
        // result is 480x240; a square bitmap takes the width branch.
        val k =
            if (max(bitmap.width, bitmap.height) == bitmap.width) 0.25f * videoSize.width / bitmap.width else 0.25f * videoSize.height / bitmap.height
        val scaledWatermark = Bitmap.createScaledBitmap(bitmap, (bitmap.width * k).roundToInt(), (bitmap.height * k).roundToInt(), true)

        return Pair(scaledWatermark, watermarkAlignment.computeBounds(videoSize, Size(scaledWatermark.width, scaledWatermark.height)))
    }

    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        // Only the first drawSize is used; later calls with a different size reuse the first
        // scaling and bounds.
        if (!::drawBitmap.isInitialized) {
            val pair = createScaledWatermark(bitmap, alignment, drawSize)

            drawBitmap = pair.first
            // createScaledBitmap can return the source itself when the size is unchanged, and in
            // that case recycling is skipped so the drawn bitmap stays usable.
            if (drawBitmap != bitmap) {
                bitmap.recycle()
            }
            params = pair.second
        }
        return BitmapRenderer(drawBitmap, drawSize)
    }

    override fun getUuid(): UUID = uuid

    override fun getType(): Int = 5

    /**
     * Throws UninitializedPropertyAccessException if called before createEffectRenderer.
     */
    override fun getRenderParamsProvider(): RenderParamsProvider = params

    companion object

}
