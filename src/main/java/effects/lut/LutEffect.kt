/*
 * Wraps a LUT bitmap as a renderable effect. The bitmap is packed into a three-channel byte buffer
 * once at construction, and a side length of zero is rejected. Every renderer created from the
 * effect receives that same buffer together with the video size.
 */
package effects.lut

import android.graphics.Bitmap
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.core.lut.LutUtils
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.UUID

internal class LutEffect(
    pathKey: String,
    private val videoSize: Size,
    bitmap: Bitmap,
) : RenderableEffect {

    /**
     * The cache key is exactly the path key given by the caller, so two effects built from the
     * same path share a key.
     */
    private val cacheKey: String = pathKey
    override fun getCacheKey(): String = cacheKey

    /**
     * Packing happens once here, and the resulting buffer is handed to every LutEffectRenderer
     * this effect creates.
     */
    private val lutBuffer: ByteBuffer = LutUtils.packBitmapTo3ChBuffer(bitmap)

    private val width = bitmap.width
    private val height = bitmap.height
    private val lutSide = LutUtils.a(width, height)
    /**
     * Each instance gets a fresh random UUID, even when its cache key matches another instance.
     */
    private val uuid: UUID = UUID.randomUUID()
    override fun getUuid(): UUID = uuid
    override fun getType(): Int = 0

    init {
        // Construction fails with a RuntimeException whenever the side computed from the bitmap
        // size is zero.
        if (lutSide == 0) throw RuntimeException(" Wrong LUT Side ")
    }

    /**
     * The drawSize argument is ignored, and the renderer is sized by the videoSize given at
     * construction.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return LutEffectRenderer(lutBuffer, width, height, lutSide, videoSize)
    }

    override fun getRenderParamsProvider(): RenderParamsProvider {
        return RenderParamsProvider { createRenderParams() }
    }

    private fun createRenderParams(): FloatBuffer? {
        return null
    }
}
