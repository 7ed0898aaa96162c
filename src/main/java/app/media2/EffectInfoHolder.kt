package app.media2

import com.fenriro.sdk.core.effects.b_2

/**
 * Only carries effectInfo; all other behaviour comes from EffectActivation.
 */
class EffectInfoHolder(override val effectInfo: b_2) : EffectActivation()
