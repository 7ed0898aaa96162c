/*
 * EditorSession answers the editor's questions about a session. Timed effects and music items live
 * in the EffectsStore. The video volume lives only here. Placed objects come from the objects
 * supplier, which is called again on every query. Visual checks match drawable type codes on the
 * store's visual stack; speed checks read its speed stack.
 */
package editor

import app.editor.EffectsStore
import app.effects.square.SquareBitmapEffect
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.effects.Effects
import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.effects.MusicEffectType
import effect.timed.TimedEffect
import effect.timed.VisualTimedEffect

/**
 * The editor's view of its session: the timed effects and music items of the effects store, the
 * video volume and the objects (text, stickers, interactions, blur) placed on the video. Drawable
 * types: 0 colour (LUT), 1 visual effect, 2 GIF sticker, 3 speed, 4 mask, 7 bitmap, 8 transition.
 */
class EditorSession(
    private val store: EffectsStore,
    private val objects: () -> Collection<FenneNor>
) {

    /**
     * Not kept in the store; reset returns it to 1, and setVideoVolume stores any value without
     * range checks.
     */
    private var volume = 1f

    fun reset() {
        store.reset()
        volume = 1f
    }

    fun addMusicEffects(effects: List<TimelineEffect>) {
        // Appends to the current items; nothing removes duplicates, so adding an item twice keeps
        // both.
        store.setEffectItems(store.getEffectItems() + effects)
    }

    fun addTimedEffects(effects: List<TimedEffect<*>>) {
        store.applyEffects(effects)
    }

    fun musicEffects(): List<TimelineEffect> = store.getEffectItems()

    fun timedEffects(): Effects = store.effects

    fun videoVolume(): Float = volume

    fun setVideoVolume(value: Float) {
        volume = value
    }

    fun setVisualEffect(effect: VisualTimedEffect) {
        store.addEffect(effect)
    }

    /**
     * Looks only at the visual stack, so speed effects never match a type here.
     */
    private fun hasVisualType(type: Int) = store.effects.visualStack.any { it.drawable.type == type }

    private fun musicOfType(type: MusicEffectType) =
        store.getEffectItems().any { it is EditorMusicEffect && it.type == type }

    /**
     * Both TRACK and CAMERA_TRACK count as music; VOICE is reported separately by hasVoiceOver.
     */
    fun hasMusic(): Boolean = musicOfType(MusicEffectType.TRACK) || musicOfType(MusicEffectType.CAMERA_TRACK)

    fun hasVoiceOver(): Boolean = musicOfType(MusicEffectType.VOICE)

    /**
     * Calls the supplier each time, so the answer follows the objects as they are now.
     */
    fun hasTextEffects(): Boolean = objects().any { it is FenneNor.TextEffect }

    /**
     * GIF stickers on the visual stack (type 2) count alongside stickers placed as objects.
     */
    fun hasStickerEffects(): Boolean = objects().any { it is FenneNor.StickerEffect } || hasVisualType(2)

    fun hasVisualEffects(): Boolean = hasVisualType(1)

    fun hasTransitions(): Boolean = hasVisualType(8)

    fun hasSpeedEffects(): Boolean = store.effects.speedStack.isNotEmpty()

    fun hasMaskEffects(): Boolean = hasVisualType(4)

    /**
     * True for a placed blur object or a SquareBitmapEffect drawable on the visual stack.
     */
    fun isBlurApplied(): Boolean =
        objects().any { it is FenneNor.BlurEffect } || store.effects.visualStack.any { it.drawable is SquareBitmapEffect }

    fun isColorAdjustApplied(): Boolean = hasVisualType(0)

    fun isInteractionEffectApplied(): Boolean = objects().any { it is FenneNor.InteractionEffect }

    /**
     * This and the four queries below return the same as the has... queries they call.
     */
    fun isMaskApplied(): Boolean = hasMaskEffects()

    fun hasStickers(): Boolean = hasStickerEffects()

    fun isTextApplied(): Boolean = hasTextEffects()

    fun isTimeMachineApplied(): Boolean = hasSpeedEffects()

    fun isScreenEffectApplied(): Boolean = hasVisualEffects()
}
