/*
 * Receives the four phases of a touch gesture, each with the touches in a map from a Long key to
 * TouchParams.
 */
package app.render

import effect.text.TouchParams

interface TouchHandler {

    fun onTouchesBegan(touches: HashMap<Long, TouchParams>)

    fun onTouchesMoved(touches: HashMap<Long, TouchParams>)

    fun onTouchesEnded(touches: HashMap<Long, TouchParams>)

    fun onTouchesCancelled(touches: HashMap<Long, TouchParams>)

}
