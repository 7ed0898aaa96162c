/*
 * Sealed pair of singleton zoom modes, so when expressions over it can be exhaustive.
 */
package camera.viewmodel

sealed class ZoomMode {

    object Front : ZoomMode()

    object Back : ZoomMode()
}
