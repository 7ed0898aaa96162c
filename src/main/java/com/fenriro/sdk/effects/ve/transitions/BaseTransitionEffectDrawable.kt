package com.fenriro.sdk.effects.ve.transitions

import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import java.util.UUID

/**
 * A transition drawn over the cut between two clips. It lasts durationSec, centred on the cut; the
 * renderer gets the time since its start and draws the outgoing clip leaving in the first half and
 * the incoming clip arriving in the second.
 */
abstract class BaseTransitionEffectDrawable(protected val durationSec: Float) : RenderableEffect {

    private val uuid: UUID = UUID.randomUUID()

    override fun getUuid(): UUID = uuid

    // Type 8: EffectsDrawer keeps every active transition layer.
    override fun getType(): Int = 8

    override fun getCacheKey(): String = javaClass.name + durationSec

    override fun getRenderParamsProvider(): RenderParamsProvider = RenderParamsProvider { null }
}
