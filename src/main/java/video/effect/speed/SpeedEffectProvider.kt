/*
 * Adapts one VideoEffect of a BaseSpeedEffect type into the editor's effect-list entry. It looks
 * up the entry's resources by identifier and builds a new effect by reflection whenever one is
 * asked for.
 */
package video.effect.speed

import android.content.Context
import com.fenriro.sdk.core.effects.EffectInfo2
import video.effect.VideoEffect
import video.effect.effectResource

/**
 * A time effect of the editor's list, with the resources named "fx_" + its identifier.
 */
class SpeedEffectProvider(
    context: Context,
    effect: VideoEffect<out BaseSpeedEffect>
) : video.effect.EffectInfo2<EffectInfo2> {
    override val clazz: Class<out BaseSpeedEffect> = effect.clazz
    override val id: String = effect.resourceIdentifier
    /**
     * Each of these three lookups gives 0 when no resource named "fx_" + id of that type exists.
     */
    override val nameRes: Int = context.effectResource(id, "string")
    override val colorRes: Int = context.effectResource(id, "color")
    override val iconRes: Int = context.effectResource(id, "drawable")

    /**
     * This needs a no-argument constructor, which RapidSpeedEffect and SlowMotionSpeedEffect both
     * have. Every call creates a new instance, and each instance carries its own random UUID.
     */
    override fun provide(): EffectInfo2 = clazz.getDeclaredConstructor().newInstance()
}
