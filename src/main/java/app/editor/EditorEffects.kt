package app.editor

import app.effects.info.EffectInfo
import com.fenriro.sdk.core.effects.i_2
import com.fenriro.sdk.core.effects.m_2
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider

/**
 * Every list defaults to empty, so a no-argument instance means no effects.
 */
data class EditorEffects(
    val visual: List<EffectInfo<i_2>> = emptyList(),
    val time: List<EffectInfo<i_2>> = emptyList(),
    val equalizer: List<EffectInfo<m_2>> = emptyList(),
    val transitions: List<TransitionEffectProvider<i_2>> = emptyList()
)
