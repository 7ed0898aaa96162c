package editor

import com.fenriro.sdk.core.effects.Effect2

/**
 * Effects are matched against the stored order by their title.
 */
internal val EFFECT_NAME_SELECTOR = { effect: Effect2 -> effect.title }
