/*
 * Defines a renderable effect that does nothing: its renderer's render and release bodies are
 * empty, and its parameter provider yields a null buffer. The cache key is the class's simple
 * name, so all instances share one key.
 */
package transition

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import java.nio.FloatBuffer
import java.util.UUID

/**
 * Effect whose renderer draws nothing.
 */
class EmptyEffect : RenderableEffect {
    override fun getType(): Int = 8
    override fun getCacheKey(): String = this::class.java.simpleName
    /**
     * Generated once per instance, so getUuid returns the same value on every call.
     */
    private val uuid: UUID = UUID.randomUUID()
    override fun getUuid(): UUID = uuid
    override fun createEffectRenderer(drawSize: Size): EffectRenderer {
        return EmptyEffectRenderer()
    }

    override fun getRenderParamsProvider(): RenderParamsProvider = RenderParamsProvider {
            emptyBuffer()
        }

    private fun emptyBuffer(): FloatBuffer? {
        return null
    }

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
