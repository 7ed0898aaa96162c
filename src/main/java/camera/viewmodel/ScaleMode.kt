/*
 * Sealed set of five singleton scale modes, so when expressions over it can be exhaustive.
 */
package camera.viewmodel

sealed class ScaleMode {

    object Fit : ScaleMode()

    object Fill : ScaleMode()

    object Crop : ScaleMode()

    object Stretch : ScaleMode()

    object Center : ScaleMode()
}
