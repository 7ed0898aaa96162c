/*
 * Receives camera readiness and error notifications, and supplies views as a ViewFactory.
 */
package camera

import app.media.gallery.ViewFactory

interface CameraCallback : ViewFactory {



    fun onCameraReady()
    fun onCameraError()
}
