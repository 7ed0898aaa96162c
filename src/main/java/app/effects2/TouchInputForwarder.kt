/*
 * Adapts TouchHandler to InputManager by turning each map of TouchParams into a map of Touch
 * values with the same ids and passing it to the matching callback. If the input manager is null,
 * every event is dropped, and no conversion happens, because a safe call skips evaluating its
 * arguments.
 */
package app.effects2

import app.render.TouchHandler
import com.fenriro.sdk.effect_player.InputManager
import com.fenriro.sdk.types.Touch
import effect.text.TouchParams

/**
 * Forwards touch events to the effect player's input manager.
 */
class TouchInputForwarder(
    private val inputManager: InputManager?
) : TouchHandler {

    /**
     * Builds a new map on every call, keeping each id unchanged. An empty input gives an empty
     * map.
     */
    private fun convertTouches(touches: HashMap<Long, TouchParams>): HashMap<Long, Touch> {
        val result = HashMap<Long, Touch>()
        for ((id, touchParams) in touches) {
            result[id] = PlayerFactory.convertTouch(touchParams)
        }
        return result
    }

    override fun onTouchesBegan(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesBegan(convertTouches(touches))
    }

    override fun onTouchesCancelled(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesCancelled(convertTouches(touches))
    }

    override fun onTouchesEnded(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesEnded(convertTouches(touches))
    }

    override fun onTouchesMoved(touches: HashMap<Long, TouchParams>) {
        inputManager?.onTouchesMoved(convertTouches(touches))
    }
}
