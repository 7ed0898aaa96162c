package creation

import android.content.Context
import app.license.FenriroLicenseManager
import app.media.MediaResource
import app.media2.BackgroundEffectHandler
import app.media2.EffectActivation
import app.media2.EffectInfoHolder
import app.media2.EffectsProvider
import app.media2.ImageCacheWriter
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.ArEffectInfo

/**
 * The camera's AR effects over the effects directory [storageEffectsDir]: an effect is available
 * when the licence has face AR (and background separation for "Background"); an effect that
 * separates the background gets a [BackgroundEffectHandler] (its default texture in this
 * directory, pictures scaled by [imageCacheWriter]), released with this storage.
 */
class EffectsStorage(
    private val context: Context,
    private val storageEffectsDir: String,
    private val imageCacheWriter: ImageCacheWriter
) : EffectsProvider {

    private val handlers = mutableListOf<MediaResource>()

    override fun isEffectAvailable(effect: ArEffect): Boolean {
        val license = FenriroLicenseManager.licenseInfo
        return license.supportsFaceAR && (effect.name != BACKGROUND || license.supportsBgSeparation)
    }

    override fun toEffectInfo(arEffectInfo: ArEffectInfo): EffectActivation =
        if (arEffectInfo.usesBgSeparation) {
            BackgroundEffectHandler(context, arEffectInfo, storageEffectsDir, imageCacheWriter).also { handlers += it }
        } else {
            EffectInfoHolder(arEffectInfo)
        }

    override fun release() {
        handlers.forEach { it.release() }
        handlers.clear()
    }

    private companion object {
        const val BACKGROUND = "Background"
    }
}
