package com.fenriro.sdk.effects.ve.visual

import android.content.Context
import com.fenriro.sdk.core.effects.EffectInfo2
import video.effect.VideoEffect
import video.effect.effectResource

/**
 * A visual effect of the editor's list. Its name, colour and icon are the resources named
 * "fx_" + its identifier; provide() builds a new drawable of the effect class each time.
 */
class FxEffectProvider(
    context: Context,
    effect: VideoEffect<out BaseVisualEffectDrawable>
) : video.effect.EffectInfo2<EffectInfo2> {
    override val clazz: Class<out BaseVisualEffectDrawable> = effect.clazz
    override val id: String = effect.resourceIdentifier
    override val nameRes: Int = context.effectResource(id, "string")
    override val colorRes: Int = context.effectResource(id, "color")
    override val iconRes: Int = context.effectResource(id, "drawable")

    override fun provide(): EffectInfo2 = clazz.getDeclaredConstructor().newInstance()
}
