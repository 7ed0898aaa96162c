/*
 * Holds the identifier and render-parameter provider shared by effect subclasses, and returns each
 * unchanged from the RenderableEffect getters.
 */
package app.effects.render

import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import java.util.UUID

abstract class BaseEffect<T>(
    customUuid: UUID,
    private val renderParams: RenderParamsProvider
) : RenderableEffect {

    private val uuid: UUID = customUuid
    override fun getUuid(): UUID = uuid

    override fun getRenderParamsProvider(): RenderParamsProvider = renderParams
}
