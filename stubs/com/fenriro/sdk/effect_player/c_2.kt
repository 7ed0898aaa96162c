// Stand-in for the effect-player configuration of the native face-AR SDK (c_2.a(width, height)):
// the size the player renders at.
package com.fenriro.sdk.effect_player

class c_2 private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun a(width: Int, height: Int) = c_2(width, height)
    }
}
