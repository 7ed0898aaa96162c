/*
 * Turns the animation at a Uri into a renderable effect of type 2.
 */
package app.effects.render

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import java.util.UUID

class GifEffect(
    customUuid: UUID,
    private val decoderProvider: FrameDecoderProvider,
    private val uri: Uri,
    renderParamsProvider: RenderParamsProvider
) : BaseEffect<GifEffect>(customUuid, renderParamsProvider) {
    override fun getType() = 2
    /**
     * Each renderer gets a new decoder from the provider, so renderers never share decoding state.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        AnimatedTextureRenderer(decoderProvider.createDecoder(uri), drawSize)

    /**
     * Two effects on the same Uri share a cache key.
     */
    override fun getCacheKey() = uri.toString()
}
