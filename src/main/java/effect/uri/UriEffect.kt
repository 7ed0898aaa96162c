package effect.uri

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import java.util.UUID

/**
 * An AR mask laid on the video (drawable type 4). The effects drawer keeps its mask renderer under
 * the same cache key and hands it this effect's [getUri], so the mask needs no renderer of its own.
 */
class UriEffect(private val uri: Uri) : com.fenriro.sdk.core.effects.UriEffect {
    private val uuid: UUID = UUID.randomUUID()

    override fun getUri(): Uri = uri

    override fun getUuid(): UUID = uuid

    override fun getType(): Int = 4

    override fun getCacheKey(): String = "MASK_SHADER_KEY"

    /**
     * Reached only by a drawer made without a mask renderer; the drawer reports the effect as failed.
     */
    override fun createEffectRenderer(drawSize: Size): EffectRenderer =
        throw IllegalArgumentException("Mask $uri needs the drawer's mask renderer")

    override fun getRenderParamsProvider(): RenderParamsProvider = RenderParamsProvider { null }
}
