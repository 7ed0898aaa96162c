/*
 * Looks up effects by UUID and turns a stack of timed effects into a stack of their drawables,
 * keeping the bottom-to-top order.
 */
package app.ui.util

import com.fenriro.sdk.core.effects.EffectInfo2
import effect.timed.TimedEffect
import java.util.Stack
import java.util.UUID

fun List<EffectInfo2>.containsEffect(uuid: UUID): Boolean {
    return any { it.uuid == uuid }
}

fun Stack<TimedEffect<*>>.unwrapEffects() = Stack<EffectInfo2>().apply {
    this@unwrapEffects.forEach { push(it.drawable) }
}

fun Stack<out TimedEffect<*>>.findLayerByUuid(uuid: UUID) = find { it.drawableUuid == uuid }
