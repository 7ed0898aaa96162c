package com.fenriro.sdk.effects.ve.transitions

import android.content.Context
import video.effect.VideoEffect
import video.effect.effectResource

/**
 * A transition of the trimmer's list. Its title and pictures are the resources named "fx_" + its
 * identifier; provide() builds a new drawable of the effect class lasting effectLength seconds.
 */
class TransitionEffectProviderImpl<T>(
    context: Context,
    private val effectLength: Float,
    effect: VideoEffect<out BaseTransitionEffectDrawable>
) : TransitionEffectProvider<T> {
    @Suppress("UNCHECKED_CAST")
    override val clazz: Class<out T> = effect.clazz as Class<out T>
    override val id: String = effect.resourceIdentifier
    override val thumbRes: Int = context.effectResource(id, "drawable")
    override val iconRes: Int = thumbRes
    override val titleRes: Int = context.effectResource(id, "string")

    @Suppress("UNCHECKED_CAST")
    override fun provide(): T =
        clazz.getConstructor(Float::class.javaPrimitiveType).newInstance(effectLength) as T
}
