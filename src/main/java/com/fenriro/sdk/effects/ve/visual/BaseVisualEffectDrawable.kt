package com.fenriro.sdk.effects.ve.visual

import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import java.util.UUID

/**
 * Full-frame shader effect; subclasses only build the renderer.
 */
abstract class BaseVisualEffectDrawable : RenderableEffect {

    private val uuid: UUID = UUID.randomUUID()

    override fun getUuid(): UUID = uuid

    // Type 1: the player and the exporter look visual effects up in EffectRegistry by class.
    override fun getType(): Int = 1

    // The renderer depends only on the class, so instances of one effect share it.
    override fun getCacheKey(): String = javaClass.name

    // A full-frame effect has no placement params.
    override fun getRenderParamsProvider(): RenderParamsProvider = RenderParamsProvider { null }
}
