/*
 * A countdown controller whose start, stop and update calls all do nothing.
 */
package app.progress

import camera.CountdownController

class NoOpController : CountdownController {
    override fun start() {

    }

    override fun stop() {

    }

    override fun update() {

    }
}
