package com.fenriro.sdk.ve.effects

import android.os.Parcelable
import com.fenriro.sdk.core.effects.EffectInfo2
import effect.timed.SpeedTimedEffect
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect
import kotlinx.parcelize.Parcelize
import java.util.Stack
import java.util.UUID

/**
 * The stacks are mutable, so methods that return a new Effects build fresh stacks instead of
 * sharing these ones.
 */
@Parcelize
data class Effects(
    val visualStack: Stack<VisualTimedEffect> = Stack(),
    val speedStack: Stack<SpeedTimedEffect> = Stack()
) : Parcelable {

    /**
     * New stacks in the same bottom-to-top order; the effect objects themselves are the same
     * references as here.
     */
    fun copy(): Effects {
        val visualEffects = visualStack.toList()
        val speedEffects = speedStack.toList()
        return Effects().apply {
            // Pushing in toList order keeps the original top element on top.
            visualEffects.forEach { this.visualStack.push(it) }
            speedEffects.forEach { this.speedStack.push(it) }
        }
    }

    fun clear() {
        visualStack.clear();
        speedStack.clear();
    }

    /**
     * Return new [Effects] containing [TimedEffect] that are matching the given [predicate].
     * */
    fun filter(predicate: (TimedEffect<*>) -> Boolean): Effects {
        // Keeps stack order; an empty stack results when nothing matches.
        val list1 = Stack<VisualTimedEffect>()
        visualStack.forEach { item ->
            if (predicate.invoke(item)) {
                list1.add(item)
            }
        }
        val list2 = Stack<SpeedTimedEffect>()
        speedStack.forEach { item ->
            if (predicate.invoke(item)) {
                list2.add(item)
            }
        }
        return Effects(visualStack = list1, speedStack = list2)
    }

    /**
     * Return the first found effect with the given [uuid], visual effects first.
     * */
    fun findEffect(uuid: UUID): TimedEffect<*>? {
        // Stack iteration starts at the bottom, so the earliest pushed match wins.
        val item1 = visualStack.firstOrNull { it.drawableUuid == uuid }
        if (item1 != null) {
            return item1
        }
        val item2 = speedStack.firstOrNull { it.drawableUuid == uuid }
        if (item2 != null) {
            return item2
        }
        return null
    }

    /**
     * Return a copy without the [TimedEffect]s whose type equals the given [drawType].
     * */
    fun filterByDrawType(drawType: Int): Effects {
        // Copies both stacks first so removeAll never alters this instance.
        val newEffects = Effects(visualStack = Stack<VisualTimedEffect>().apply { addAll(visualStack) }, speedStack = Stack<SpeedTimedEffect>().apply { addAll(speedStack) })
        newEffects.visualStack.removeAll { it.drawable.type == drawType }
        newEffects.speedStack.removeAll { it.drawable.type == drawType }
        return newEffects
    }

    /**
     * Removes effects with the given [uuid]; returns true if any effect was removed.
     * */
    fun removeByUuid(uuid: UUID): Boolean {
        return visualStack.removeAll { it.drawableUuid == uuid } or speedStack.removeAll { it.drawableUuid == uuid }
    }

    /**
     * Removes the effects sharing the uuid of the first visual effect of type 0;
     * returns true if any effect was removed.
     * */
    fun removeDefaultVisualEffect(): Boolean {
        // Takes the earliest pushed type 0 effect, then removes every effect with its uuid.
        val visualEffectUuid = visualStack.find { it.drawable.type == 0 }?.drawableUuid
        return visualEffectUuid != null && removeByUuid(visualEffectUuid)
    }

    /**
     * Visual effects first, then speed effects, each bottom to top.
     */
    fun getEffectList(): List<TimedEffect<out EffectInfo2>> = (visualStack + speedStack).toList()

}
