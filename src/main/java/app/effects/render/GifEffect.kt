package app.effects.render

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.effects.l_2
import com.fenriro.sdk.core.effects.q_2
import java.util.UUID

class GifEffect(
    customUuid: UUID,
    private val decoderProvider: FrameDecoderProvider,
    private val uri: Uri,
    renderParamsProvider: q_2
) : BaseEffect<GifEffect>(customUuid, renderParamsProvider) {
    override val type = 2
    /**
     * A decoder is requested from the provider on every renderer creation.
     */
    override fun createEffectRenderer(drawSize: Size): l_2 =
        AnimatedTextureRenderer(decoderProvider.createDecoder(uri), drawSize)

    /**
     * Effects with the same uri string share one cache key.
     */
    override fun getCacheKey() = uri.toString()
}
