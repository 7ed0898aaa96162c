/*
 * Contract for handing out a shared camera controller and releasing it.
 */
package app.camera

interface SdkManagerProvider {
    fun clear()
    fun provide(): CameraController
}
