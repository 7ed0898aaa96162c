/*
 * Provides the transition with id "empty". Its thumbnail, icon and title come from the shared
 * resource providers.
 */
package transition

import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import video.effect.IconResProvider
import video.effect.NameResProvider

class EmptyTransitionEffectProvider : TransitionEffectProvider<EffectInfo2> {
    private val effectId = "empty"
    /**
     * Made once per provider, so every provide call returns this same object with the same UUID.
     */
    private val effect = EmptyEffect()
    override val id: String
        get() = effectId
    override val clazz: Class<out EffectInfo2>
        get() = effect.javaClass
    override val thumbRes: Int
        get() = IconResProvider.thumbRes
    override val iconRes: Int
        get() = IconResProvider.iconRes
    override val titleRes: Int
        get() = NameResProvider.titleRes

    override fun provide(): EffectInfo2 {
        return effect
    }
}
