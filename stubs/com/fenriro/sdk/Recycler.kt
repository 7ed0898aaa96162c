// Stand-in for com.fenriro.sdk.Recycler of the native face-AR SDK, which frees native objects:
// releases an effect player.
package com.fenriro.sdk

import com.fenriro.sdk.effect_player.EffectPlayer

object Recycler {
    @JvmStatic
    fun recycle(player: EffectPlayer) = player.release()
}
