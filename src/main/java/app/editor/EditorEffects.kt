/*
 * Groups the editor's effect lists by kind: visual, time, equalizer and transitions. Every list
 * defaults to empty, so callers set only the kinds they have.
 */
package app.editor

import video.effect.EffectInfo2 as EffectInfo
import com.fenriro.sdk.core.effects.EffectInfo2
import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

data class EditorEffects(
    val visual: List<EffectInfo<EffectInfo2>> = emptyList(),
    val time: List<EffectInfo<EffectInfo2>> = emptyList(),
    val equalizer: List<EffectInfo<EqualizerEffect>> = emptyList(),
    val transitions: List<TransitionEffectProvider<EffectInfo2>> = emptyList()
)
