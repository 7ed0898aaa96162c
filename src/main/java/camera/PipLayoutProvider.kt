package camera

import app.pip2.PipParamsComposition

/**
 * Gives the picture-in-picture layout the camera renders (a [ShapePreset]).
 */
interface PipLayoutProvider {
    fun createLayout(): PipParamsComposition
}
