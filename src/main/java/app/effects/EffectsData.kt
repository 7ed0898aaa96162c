package app.effects

import com.fenriro.sdk.core.effects.h_2

/**
 * The effects list paired with a flag asking for a scroll to the first item.
 */
data class EffectsData(val effects: List<h_2>, val scrollToFirst: Boolean)
