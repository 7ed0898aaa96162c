/*
 * Orders effect wrappers by the simple name of each object's runtime class, ignoring their
 * contents.
 */
package app.editor2

import video.effect.EffectInfo2

class ClassNameComparator : Comparator<EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>> {
    override fun compare(
        o1: EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>,
        o2: EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>
    ): Int {
        val className1 = o1::class.java.simpleName
        val className2 = o2::class.java.simpleName

        // The comparison is case-sensitive and lexicographic, so two instances of the same class
        // compare as equal.
        return className1.compareTo(className2)
    }
}
