package app.effects.square

import android.graphics.Bitmap
import android.util.Size
import app.effects.render.BaseEffect
import app.effects.render.BitmapRenderer
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import java.util.UUID

/**
 * A bitmap drawn in its placement after being scaled to a squareSize by squareSize texture (the
 * blur shapes use it so every shape uploads the same texture size).
 */
class SquareBitmapEffect(
    customUuid: UUID,
    private val bitmap: Bitmap,
    renderParamsProvider: RenderParamsProvider,
    private val squareSize: Int
) : BaseEffect<SquareBitmapEffect>(customUuid, renderParamsProvider) {
    override fun getType() = 7

    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        BitmapRenderer(Bitmap.createScaledBitmap(bitmap, squareSize, squareSize, true), drawSize)

    override fun getCacheKey() = bitmap.toString() + squareSize + "#" + version

    /** Bumped by [refresh] after the mask bitmap is redrawn, so the drawer makes a new renderer. */
    private var version = 0

    fun refresh() {
        version++
    }
}
