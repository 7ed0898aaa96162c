package callback

import com.fenriro.sdk.core.effects.Effect

/**
 * What an effect preview reports: pressed long enough to apply, released, or a download asked for.
 */
interface EffectCallback {
    fun onEffectSelected(effect: Effect)
    fun onEffectReleased(effect: Effect)
    fun onDownloadRequested(effect: Effect)
}
