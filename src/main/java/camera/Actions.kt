package camera

import app.R
import overlay.OverlayAction

/**
 * The actions of the picture-in-picture layouts: swap the two pictures (or their sides), or align
 * or shape the extra one.
 */
sealed class Actions(override val iconRes: Int, override val titleRes: Int) : OverlayAction {
    object ToggleAction : Actions(R.drawable.pip_toggle, R.string.pip_toggle)
    object ToggleAlign : Actions(R.drawable.pip_toggle_align, R.string.pip_toggle_align)
    object AlignLeft : Actions(R.drawable.pip_align_left, R.string.pip_align_left)
    object AlignCenter : Actions(R.drawable.pip_align_center, R.string.pip_align_center)
    object AlignRight : Actions(R.drawable.pip_align_right, R.string.pip_align_right)
    object AlignBottom : Actions(R.drawable.pip_align_bottom, R.string.pip_align_bottom)
}
