// Stand-in for the effect-player factory of the native face-AR SDK (b_2.a(configuration)): makes a
// player for the configured size.
package com.fenriro.sdk.effect_player

object b_2 {
    @JvmStatic
    fun a(configuration: c_2): EffectPlayer? = EffectPlayer(configuration.width, configuration.height)
}
