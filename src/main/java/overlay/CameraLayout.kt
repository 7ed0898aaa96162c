package overlay

import app.pip2.PipParamsComposition
import camera.PipLayoutProvider

/**
 * A picture-in-picture layout of the camera beside the chosen video: shown with an icon and a
 * name, changed by overlay actions, and turned into the composition the camera draws.
 */
interface CameraLayout : PipLayoutProvider {
    val iconRes: Int
    val stringRes: Int

    /** Applies the action and returns the layout to show next. */
    fun applyAction(action: OverlayAction): CameraLayout

    /** Actions not offered in the current state. */
    fun getExcludedActions(): Set<OverlayAction>

    override fun createLayout(): PipParamsComposition
}
