// Stand-in for com.fenriro.sdk.effect_player.EffectInfo of the native face-AR SDK: what an effect
// folder needs from the camera.
package com.fenriro.sdk.effect_player

class EffectInfo(val usesBgSeparation: Boolean, val usesTouches: Boolean)
