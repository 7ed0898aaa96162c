/*
 * Orders effects so those whose isLocalEffect is true come before the rest.
 */
package editor

import com.fenriro.sdk.core.effects.Effect
import com.fenriro.sdk.core.effects.isLocalEffect

class EffectComparator : Comparator<Effect> {

    override fun compare(i1: Effect, i2: Effect) = i2.isLocalEffect.compareTo(i1.isLocalEffect)
}
