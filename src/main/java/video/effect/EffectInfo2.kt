/*
 * Extends TransitionProvider with an effect's class, string id and three resource ints.
 */
package video.effect

import com.fenriro.sdk.core.effects.TransitionProvider

interface EffectInfo2<T> : TransitionProvider<T> {
    val clazz: Class<out T>
    val id: String
    val nameRes: Int
    val colorRes: Int
    val iconRes: Int
}
