/*
 * A ViewFactory that can play or cancel, reporting through an AnimationListener.
 */
package app.media.gallery

import app.ui.AnimationListener

interface PlaybackController : ViewFactory {

    fun setListener(listener: AnimationListener)

    fun play()

    fun cancel()
}
