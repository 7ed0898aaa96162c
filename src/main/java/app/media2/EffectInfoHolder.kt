/*
 * Minimal EffectActivation that only carries the given effect info.
 */
package app.media2

import com.fenriro.sdk.core.effects.ArEffectInfo

class EffectInfoHolder(override val effectInfo: ArEffectInfo) : EffectActivation()
