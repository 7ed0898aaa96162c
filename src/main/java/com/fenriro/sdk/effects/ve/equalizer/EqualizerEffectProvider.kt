/*
 * Adapts a VideoEffect of a BaseEqualizerEffect subclass into an EffectInfo2 list entry. Its
 * resource ids are looked up once at construction, and provide() builds the effect by reflection.
 */
package com.fenriro.sdk.effects.ve.equalizer

import android.content.Context
import com.fenriro.sdk.core.effects.EqualizerEffect
import video.effect.EffectInfo2
import video.effect.VideoEffect
import video.effect.effectResource

/**
 * A voice effect of the music editor's list, with the resources named "fx_" + its identifier.
 */
class EqualizerEffectProvider(
    context: Context,
    effect: VideoEffect<out BaseEqualizerEffect>
) : EffectInfo2<EqualizerEffect> {
    override val clazz: Class<out BaseEqualizerEffect> = effect.clazz
    override val id: String = effect.resourceIdentifier
    override val nameRes: Int = context.effectResource(id, "string")
    override val colorRes: Int = context.effectResource(id, "color")
    override val iconRes: Int = context.effectResource(id, "drawable")

    /**
     * The class needs a no-argument constructor, as every shown subclass has; each call returns a
     * new object.
     */
    override fun provide(): EqualizerEffect = clazz.getDeclaredConstructor().newInstance()
}
