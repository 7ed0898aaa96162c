/*
 * Tracks effect edits against a baseline snapshot taken at construction. The working stack starts
 * as a copy of the unwrapped current effects, push accepts only effects of the single type given
 * to the constructor, and pop removes the latest. actionEffects diffs the working stack against
 * the baseline by uuid, giving additions tagged 10 followed by removals tagged 11.
 */
package app.editor

import app.ui.util.containsEffect
import app.ui.util.unwrapEffects
import com.fenriro.sdk.core.effects.EffectInfo2
import effect.timed.TimedEffect
import java.util.Stack

class EffectHistory(val currentEffects: Stack<TimedEffect<*>>, private val recentDrawTypeId: Int) {

    private val workingEffects = Stack<EffectInfo2>()

    /**
     * Snapshot that actionEffects and hasChanges compare against; it is never modified after
     * construction.
     */
    private val baselineEffects = currentEffects.unwrapEffects()

    data class ActionEffect(val effect: EffectInfo2, val type: Int)

    init {
        workingEffects.addAll(baselineEffects)
    }

    val actionEffects: Stack<ActionEffect>
        get() {
            val resultEffects: List<ActionEffect>
            // With an empty baseline, every working effect counts as an addition and no removals
            // are possible.
            if (baselineEffects.isEmpty()) {
                val addEffects = workingEffects
                resultEffects = addEffects.map { ActionEffect(it, 10) }
            } else {
                val addEffects = workingEffects.filter {
                    !baselineEffects.containsEffect(it.uuid)
                }
                val accAdd = addEffects.map { ActionEffect(it, 10) }
                val removedEffects = baselineEffects.filter {
                    !workingEffects.containsEffect(it.uuid)
                }
                val accRemove = removedEffects.map { ActionEffect(it, 11) }

                // Additions come first, then removals, each in its own stack order.
                resultEffects = mutableListOf<ActionEffect>().apply {
                    addAll(accAdd)
                    addAll(accRemove)
                }
            }

            return Stack<ActionEffect>().apply {
                addAll(resultEffects)
            }
        }

    val hasPending: Boolean
        get() = !workingEffects.isEmpty()

    val hasChanges: Boolean
        get() = workingEffects != baselineEffects

    /**
     * Checks only the working stack, not the baseline.
     */
    fun containsEffectType(effectType: Int): Boolean {
        workingEffects.forEach {
            if (it.type == effectType) {
                return true
            }
        }
        return false
    }

    /**
     * Effects of any other type are dropped without notice.
     */
    fun push(e: EffectInfo2, type: Int) {
        if (type == recentDrawTypeId) {
            workingEffects.push(e)
        }
    }

    /**
     * Returns null on an empty stack instead of letting Stack.pop throw EmptyStackException.
     */
    fun pop(): EffectInfo2? = if (workingEffects.isEmpty()) null else workingEffects.pop()

    companion object
}
