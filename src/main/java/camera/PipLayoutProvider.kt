package camera

import app.pip2.PiPParamsComposition

/**
 * Gives the picture-in-picture layout the camera renders (a [ShapePreset]).
 */
interface PipLayoutProvider {
    fun createLayout(): PiPParamsComposition
}
