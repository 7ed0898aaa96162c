package transition

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.w_2
import java.nio.FloatBuffer
import java.util.UUID

/**
 * Effect whose renderer draws nothing.
 */
class EmptyEffect : w_2 {
    override val type: Int
        get() = 8
    /**
     * Every instance shares this cache key, while uuid differs per instance.
     */
    override val cacheKey: String
        get() = this::class.java.simpleName
    override val uuid: UUID = UUID.randomUUID()
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return EmptyEffectRenderer()
    }

    override val renderParamsProvider: RenderParamsProvider
        get() = RenderParamsProvider {
            emptyBuffer()
        }

    private fun emptyBuffer(): FloatBuffer? {
        return null
    }

    /**
     * Rendering and releasing do nothing, so this effect leaves frames untouched.
     */
    class EmptyEffectRenderer : EffectRenderer {
        override fun render(
            usedTextureWidth: Int,
            usedTextureHeight: Int,
            frameTextureResultId: FloatBuffer,
            mirrorFactorX: Float,
            mirrorFactorY: Float
        ) {
        }

        override fun release() {}
    }
}
