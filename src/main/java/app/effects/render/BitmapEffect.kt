/*
 * Turns one bitmap into a renderable effect of type 7.
 */
package app.effects.render

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import java.util.UUID

class BitmapEffect(
    customUuid: UUID,
    private val bitmap: Bitmap,
    renderParamsProvider: RenderParamsProvider
) : BaseEffect<BitmapEffect>(customUuid, renderParamsProvider) {
    override fun getType() = 7
    /**
     * Each call builds a new BitmapRenderer sized to the given draw area, and none is cached here.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        BitmapRenderer(bitmap, drawSize)

    override fun getCacheKey() = bitmap.toString()
}
