/*
 * Holds the editor's timed effects in one shared Effects object (a speed stack and a visual
 * stack), a separate list of timeline items, and an intensity value. Changes to the stacks end by
 * notifying effects listeners, and changes to the item list notify list listeners. When a speed
 * effect is added or removed, syncMusicEffects rebuilds the music items through setEffectItems
 * first, so list listeners hear of it before effects listeners. The typed getters and has-checks
 * sort effects by drawable.type.
 */
package app.editor

import android.os.ParcelUuid
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import app.timeline.TimelineEffect
import effect.timed.SpeedTimedEffect
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect
import effects.music.withSpeedEffects
import java.util.Stack
import java.util.UUID

internal class EffectsStoreImpl : EffectsStore {

    /**
     * mutableSetOf keeps insertion order, so listeners run in the order they were added, and
     * adding the same lambda instance twice registers it only once.
     */
    private val effectsListeners = mutableSetOf<(Effects) -> Unit>()

    private val effectsListListeners = mutableSetOf<(List<TimelineEffect>) -> Unit>()

    private fun notifyEffectsListeners(listeners: Set<(Effects) -> Unit>, effects: Effects) {
        listeners.forEach { listener ->
            listener.invoke(effects)
        }
    }

    private fun notifyListListeners(listeners: Set<(List<TimelineEffect>) -> Unit>, items: List<TimelineEffect>) {
        listeners.forEach { listener ->
            listener.invoke(items)
        }
    }

    /**
     * Listeners receive this same instance on every notification, not a snapshot of it.
     */
    override val effects: Effects = Effects()

    private val effectItems: MutableList<TimelineEffect> = mutableListOf()

    /**
     * 1f is the neutral value: hasCustomIntensity compares against it and reset restores it.
     */
    private var intensity: Float = 1f

    override fun getIntensity(): Float {
        return intensity
    }

    override fun getEffectItems(): List<TimelineEffect> {
        // Returns the backing list itself, so later setEffectItems or updateEffectItem calls
        // change what a caller already holds.
        return effectItems
    }

    /**
     * Reads the speed stack; the other typed getters read the visual stack.
     */
    override fun getType3AudioEffects(): Stack<TimedEffect<*>> {
        return filterByType(effects.speedStack, 3)
    }

    override fun getType4Effects(): Stack<TimedEffect<*>> {
        return filterByType(effects.visualStack, 4)
    }

    override fun getType1Effects(): Stack<TimedEffect<*>> {
        return filterByType(effects.visualStack, 1)
    }

    override fun getType7Or2Or6Effects(): Stack<TimedEffect<*>> {
        // Results are grouped by type, not kept in stack order. For example, a visual stack [2a,
        // 7b, 6c, 7d] gives [7b, 7d, 2a, 6c].
        val stack = Stack<TimedEffect<*>>()
        stack.addAll(filterByType(effects.visualStack, 7))
        stack.addAll(filterByType(effects.visualStack, 2))
        stack.addAll(filterByType(effects.visualStack, 6))
        return stack
    }

    /**
     * Builds a new Stack and leaves the source untouched; matches keep their order from the
     * source.
     */
    private fun filterByType(source: Stack<out TimedEffect<*>>, type: Int): Stack<TimedEffect<*>> {
        val stack = Stack<TimedEffect<*>>()
        for (effect in source) {
            if (effect.drawable.type == type) {
                stack.push(effect)
            }
        }
        return stack
    }

    override fun addEffect(effect: TimedEffect<*>) {
        // For type 0, the same removeDefaultVisualEffect() call that undoLastEffect uses runs before the push.
        if (effect.drawable.type == 0) {
            effects.removeDefaultVisualEffect()
        }
        // An effect that is neither speed nor visual is not stored, but listeners are still
        // notified below.
        when (effect) {
            is SpeedTimedEffect -> {
                effects.speedStack.push(effect)
                syncMusicEffects()
            }
            is VisualTimedEffect -> effects.visualStack.push(effect)
        }
        notifyEffectsListeners(effectsListeners, effects)
    }

    /**
     * Unlike addEffect, this does no type 0 default removal. Music items are synced once for the
     * whole batch, and listeners are notified even when the list is empty.
     */
    override fun applyEffects(newEffects: List<TimedEffect<*>>) {
        newEffects.forEach { effect ->
            when (effect) {
                is SpeedTimedEffect -> effects.speedStack.push(effect)
                is VisualTimedEffect -> effects.visualStack.push(effect)
            }
        }
        if (newEffects.any { it is SpeedTimedEffect }) {
            syncMusicEffects()
        }
        notifyEffectsListeners(effectsListeners, effects)
    }

    /**
     * Rebuilds the music items of the timeline against the current speed effects
     * and publishes them as the new item list.
     */
    private fun syncMusicEffects() {
        // map builds a new list before setEffectItems clears the backing list, so no items are
        // lost. Items that are not music keep their place as they are.
        val updated = getEffectItems()
            .map { if (it is EditorMusicEffect) it.withSpeedEffects(effects.speedStack) else it }
        setEffectItems(updated)
    }

    override fun removeEffect(effect: TimedEffect<*>): Boolean {
        // Every entry with the same drawableUuid is removed. Because of the short-circuit, the
        // speed stack is searched only when nothing matched in the visual stack.
        val removedFromVisual = effects.visualStack.removeAll { it.drawableUuid == effect.drawableUuid }
        if (removedFromVisual || effects.speedStack.removeAll { it.drawableUuid == effect.drawableUuid }) {
            // Re-adding goes through addEffect, so the type 0 handling, the music sync and the
            // notification all apply here. When nothing matched, nobody is notified.
            addEffect(effect)
            return true
        }
        return false
    }

    override fun removeEffectById(uuid: UUID): Boolean {
        // The type is checked before removeByUuid() removes the effect, while it can still be found.
        val isSpeed = effects.findEffect(uuid) is SpeedTimedEffect
        val removed = effects.removeByUuid(uuid)
        // A failed removal notifies no one.
        if (removed) {
            if (isSpeed) syncMusicEffects()
            notifyEffectsListeners(effectsListeners, effects)
            return true
        }
        return false
    }

    override fun findEffectByUuid(uuid: UUID): TimedEffect<*>? {
        return effects.findEffect(uuid)
    }

    override fun hasMusicEffects(): Boolean {
        // This depends only on the speed stack, whatever the music items hold.
        return effects.speedStack.isNotEmpty()
    }

    override fun hasType0Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 0 }
    }

    override fun hasType1Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 1 }
    }

    override fun hasType2Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 2 }
    }

    override fun hasType4Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 4 }
    }

    override fun hasType6Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 6 }
    }

    override fun hasType7Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 7 }
    }

    override fun hasType7Or2Effect(): Boolean {
        return effects.visualStack.any { it.drawable.type == 7 || it.drawable.type == 2 }
    }

    override fun hasAnyEffect(): Boolean {
        // The shared check covers types 0, 1, 2, 4 and 7 plus the speed stack. A store holding
        // only type 6 effects, or only a custom intensity, reports false.
        return EffectsStore.Defaults.hasAnyActiveEffect(this)
    }

    override fun hasCustomIntensity(): Boolean {
        return getIntensity() != 1f
    }

    override fun addEffectsListener(listener: (Effects) -> Unit) {
        effectsListeners.add(listener)
    }

    override fun removeEffectsListener(listener: (Effects) -> Unit) {
        effectsListeners.remove(listener)
    }

    override fun undoLastEffect(): Boolean {
        // The only thing that can be undone is the default visual effect; listeners are told only
        // when it was actually removed.
        return if (effects.removeDefaultVisualEffect()) {
            notifyEffectsListeners(effectsListeners, effects)
            true
        } else {
            false
        }
    }

    override fun addListListener(listener: (List<TimelineEffect>) -> Unit) {
        effectsListListeners.add(listener)
    }

    override fun removeListListener(listener: (List<TimelineEffect>) -> Unit) {
        effectsListListeners.remove(listener)
    }

    override fun setIntensity(value: Float) {
        // Notifies no listeners.
        intensity = value
    }

    override fun setEffectItems(value: List<TimelineEffect>) {
        // Clearing comes first, so passing the backing list from getEffectItems would leave it
        // empty; syncMusicEffects passes a mapped copy for this reason.
        effectItems.clear()
        effectItems.addAll(value)
        notifyListListeners(effectsListListeners, effectItems)
    }

    override fun updateEffectItem(effect: TimelineEffect) {
        // Updates by uuid: the first match is replaced in place, otherwise the item is appended at
        // the end.
        val index = effectItems.indexOfFirst { it.uuid == effect.uuid }
        if (index >= 0) {
            effectItems[index] = effect
        } else {
            effectItems.add(effect)
        }
        notifyListListeners(effectsListListeners, effectItems)
    }

    override fun removeEffectItem(uuid: ParcelUuid): Boolean {
        // Removes every item with this uuid and notifies only when at least one was removed.
        val removed = effectItems.removeAll { it.uuid == uuid }
        if (removed) {
            notifyListListeners(effectsListListeners, effectItems)
        }
        return removed
    }

    override fun reset() {
        setIntensity(1f)
        effects.clear()
        // List listeners get the empty list here, and effects listeners are notified after it.
        setEffectItems(emptyList())
        notifyEffectsListeners(effectsListeners, effects)
    }
}
