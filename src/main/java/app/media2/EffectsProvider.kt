/*
 * A MediaResource that tells whether an ArEffect is available and turns effect info into an
 * EffectActivation.
 */
package app.media2

import app.media.MediaResource
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.effects.ArEffectInfo

interface EffectsProvider : MediaResource {
    fun isEffectAvailable(effect: ArEffect): Boolean
    fun toEffectInfo(arEffectInfo: ArEffectInfo): EffectActivation
}
