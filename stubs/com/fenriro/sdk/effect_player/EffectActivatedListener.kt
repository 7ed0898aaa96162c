// Stand-in for com.fenriro.sdk.effect_player.EffectActivatedListener of the native face-AR SDK:
// told the path of each effect that becomes active.
package com.fenriro.sdk.effect_player

fun interface EffectActivatedListener {
    fun onEffectActivated(path: String)
}
