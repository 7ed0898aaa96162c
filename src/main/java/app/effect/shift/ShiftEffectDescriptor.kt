package app.effect.shift

import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import java.util.UUID

/**
 * The slide effect that draws a ShiftEffect: the picture slides sideways over durationSec, left or
 * right. Descriptors with the same settings share a cached renderer.
 */
class ShiftEffectDescriptor(
    private val toLeft: Boolean,
    private val durationSec: Int
) : RenderableEffect {

    private val uuid: UUID = UUID.randomUUID()

    override fun getUuid(): UUID = uuid

    override fun getType(): Int = 1

    override fun getCacheKey(): String = javaClass.name + toLeft + durationSec

    override fun createEffectRenderer(drawSize: Size): EffectRenderer = ShiftEffect(toLeft, durationSec, drawSize)

    override fun getRenderParamsProvider(): RenderParamsProvider = RenderParamsProvider { null }
}
