package editor

import com.fenriro.sdk.core.effects.Effect2
import com.fenriro.sdk.core.effects.isLocalEffect

class EffectComparator : Comparator<Effect2> {

    /**
     * The arguments are swapped so that local effects (true) sort before non-local ones (false).
     */
    override fun compare(i1: Effect2, i2: Effect2) = i2.isLocalEffect().compareTo(i1.isLocalEffect())
}
