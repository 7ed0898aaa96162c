package app.editor

import android.os.ParcelUuid
import com.fenriro.sdk.ve.effects.Effects
import app.timeline.TimelineEffect
import effect.timed.TimedEffect
import java.util.Stack
import java.util.UUID

interface EffectsStore {

    val effects: Effects

    fun getEffectItems(): List<TimelineEffect>

    fun getIntensity(): Float

    fun getType3AudioEffects(): Stack<TimedEffect<*>>

    fun getType4Effects(): Stack<TimedEffect<*>>

    fun getType1Effects(): Stack<TimedEffect<*>>

    fun getType7Or2Or6Effects(): Stack<TimedEffect<*>>

    /**
     * Pushes one effect and notifies effects listeners.
     */
    fun addEffect(effect: TimedEffect<*>)

    /**
     * Applies multiple effects in a single batched operation.
     * Listeners are notified once for the whole batch.
     */
    fun applyEffects(effects: List<TimedEffect<*>>)

    /**
     * Removes the effect with the same drawable id and adds [effect] again.
     * Returns true if such an effect was found.
     */
    fun removeEffect(effect: TimedEffect<*>): Boolean

    /** Removes an effect by its UUID. Returns true if found and removed. */
    fun removeEffectById(uuid: UUID): Boolean

    /** Find an effect by its UUID. */
    fun findEffectByUuid(uuid: UUID): TimedEffect<*>?

    fun hasMusicEffects(): Boolean

    fun hasType0Effect(): Boolean

    fun hasType1Effect(): Boolean

    fun hasType2Effect(): Boolean

    fun hasType4Effect(): Boolean

    fun hasType6Effect(): Boolean

    fun hasType7Effect(): Boolean

    fun hasType7Or2Effect(): Boolean

    /**
     * The default implementation is Defaults.hasAnyActiveEffect.
     */
    fun hasAnyEffect(): Boolean

    /**
     * True when intensity differs from its default of 1.
     */
    fun hasCustomIntensity(): Boolean

    fun addEffectsListener(listener: (Effects) -> Unit)

    fun removeEffectsListener(listener: (Effects) -> Unit)

    /** Undo the last applied effect. Returns true if something was undone. */
    fun undoLastEffect(): Boolean

    fun addListListener(listener: (List<TimelineEffect>) -> Unit)

    fun removeListListener(listener: (List<TimelineEffect>) -> Unit)

    fun setIntensity(value: Float)

    /**
     * Replaces the whole list and notifies list listeners.
     */
    fun setEffectItems(value: List<TimelineEffect>)

    /**
     * Replaces the item with the same uuid, or appends it if none matches.
     */
    fun updateEffectItem(effect: TimelineEffect)

    fun removeEffectItem(uuid: ParcelUuid): Boolean

    fun reset()

    object Defaults {
        // True if any speed effect exists, or a visual effect of type 0, 1, 2, 4 or 7. A type 6
        // effect alone does not count.
        fun hasAnyActiveEffect(store: EffectsStore): Boolean {
            return store.hasType0Effect()
                    || store.hasMusicEffects()
                    || store.hasType1Effect()
                    || store.hasType7Or2Effect()
                    || store.hasType4Effect()
        }
    }
}
