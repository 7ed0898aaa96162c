/*
 * Supplies a transition as a URI effect, built anew from the effect's URI on each provide call.
 */
package editor

import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.TransitionProvider
import effect.uri.UriEffect

class EffectDataProvider(
    private val arEffect: Effect
) : TransitionProvider<UriEffect> {
    override fun provide(): UriEffect = UriEffect(arEffect.effectUri)
}
