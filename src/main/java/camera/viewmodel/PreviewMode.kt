/*
 * Sealed set of three singleton preview states, so when expressions over it can be exhaustive.
 */
package camera.viewmodel

sealed class PreviewMode {

    object Expanded : PreviewMode()

    object Collapsed : PreviewMode()

    object Hidden : PreviewMode()
}
