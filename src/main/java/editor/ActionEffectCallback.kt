package editor

import callback.EffectCallback
import com.fenriro.sdk.core.effects.Effect

/**
 * What the editor's effect list reports to its screen: an effect pressed long enough to apply it
 * (clicked), the press released (pressed), and a network effect asked for (done).
 */
interface ActionEffectCallback {
    fun onActionDone(effect: Effect)
    fun onActionClicked(effect: Effect)
    fun onActionPressed(effect: Effect)
}

/** The list's own callback, forwarding to [ActionEffectCallback]. */
fun ActionEffectCallback.toEffectCallback(): EffectCallback = object : EffectCallback {
    override fun onEffectSelected(effect: Effect) = onActionClicked(effect)
    override fun onEffectReleased(effect: Effect) = onActionPressed(effect)
    override fun onDownloadRequested(effect: Effect) = onActionDone(effect)
}

/** The editor's close button: a plain close, or back to the drafts. */
enum class CloseButtonState { NORMAL, DRAFTS }

/** What the editor's wait dialog says. */
enum class LoadingStatus { LOADING, SAVING }
