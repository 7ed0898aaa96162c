/*
 * Returns a new Effects whose visual and speed stacks hold the receiver's elements. A watermark
 * layer is pushed on top when the factory produces one. The receiver's stacks are left unmodified,
 * but the effect objects in them are shared.
 */
package effects.util

import com.fenriro.sdk.ve.effects.Effects
import java.util.Stack
import effect.timed.SpeedTimedEffect
import effect.timed.VisualTimedEffect
import watermark.WatermarkAlignment
import watermark.WatermarkFactory

fun Effects.addWatermark(
    watermarkBuilder: WatermarkFactory,
    alignment: WatermarkAlignment,
): Effects {
    val copiedVisualStack = Stack<VisualTimedEffect>().also { it.addAll(visualStack) }
    val copiedSpeedStack = Stack<SpeedTimedEffect>().also { it.addAll(speedStack) }
    val copiedEffects = Effects(copiedVisualStack, copiedSpeedStack)
    // A null watermark leaves the copy without one. Otherwise the watermark is added last, so it
    // is the top of the visual stack.
    watermarkBuilder.createWatermark(alignment)?.also {
        copiedEffects.visualStack.add(
            VisualTimedEffect(effectDrawable = it)
        )
    }
    return copiedEffects
}
