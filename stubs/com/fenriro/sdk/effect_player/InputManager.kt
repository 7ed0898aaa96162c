// Stand-in for com.fenriro.sdk.effect_player.InputManager of the native face-AR SDK: takes the
// touches meant for the current effect and keeps the ones still down.
package com.fenriro.sdk.effect_player

import com.fenriro.sdk.types.Touch

class InputManager {
    val activeTouches = HashMap<Long, Touch>()

    fun onTouchesBegan(touches: HashMap<Long, Touch>) = activeTouches.putAll(touches)

    fun onTouchesMoved(touches: HashMap<Long, Touch>) = activeTouches.putAll(touches)

    fun onTouchesEnded(touches: HashMap<Long, Touch>) = touches.keys.forEach { activeTouches.remove(it) }

    fun onTouchesCancelled(touches: HashMap<Long, Touch>) = touches.keys.forEach { activeTouches.remove(it) }
}
