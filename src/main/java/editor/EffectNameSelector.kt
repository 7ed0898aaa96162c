/*
 * Returns an effect's title, the key passed to sortByOrder in EffectsObserver.
 */
package editor

import com.fenriro.sdk.core.effects.Effect

internal val EFFECT_NAME_SELECTOR = { effect: Effect -> effect.title }
