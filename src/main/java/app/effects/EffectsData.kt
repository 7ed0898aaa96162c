/*
 * Pairs a list of effects with a scrollToFirst flag for consumers.
 */
package app.effects

import com.fenriro.sdk.core.effects.Effect

data class EffectsData(val effects: List<Effect>, val scrollToFirst: Boolean)
