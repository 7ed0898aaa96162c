package app.effects.render

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.core.effects.q_2
import java.util.UUID

class BitmapEffect(
    customUuid: UUID,
    private val bitmap: Bitmap,
    renderParamsProvider: q_2
) : BaseEffect<BitmapEffect>(customUuid, renderParamsProvider) {
    override val type = 7
    override fun createEffectRenderer(drawSize: Size): l_2 =
        BitmapRenderer(bitmap, drawSize)

    /**
     * Key is the bitmap's toString text, not derived from its pixel content.
     */
    override fun getCacheKey() = bitmap.toString()
}
