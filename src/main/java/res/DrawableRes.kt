/*
 * Holds drawable resource ids as compile-time constants, to be passed to ContextCompat.getDrawable
 * or setImageResource rather than used as drawables.
 */
package res

import app.R

// Drawables reached through this holder: each member is the app.R field it names.
object DrawableRes {
    /**
     * Here the member name differs in case from its resource, as BORDER_CIRCLE for border_circle,
     * so search by the R field when renaming.
     */
    const val BORDER_CIRCLE = R.drawable.border_circle
    const val BORDER_RECTANGLE = R.drawable.border_rectangle
    const val POINTER = R.drawable.pointer
    const val defaultEditorIcon = R.drawable.default_editor_icon
    const val itemPrimary = R.drawable.item_primary
    const val itemSecondary = R.drawable.item_secondary
    const val transitionBackground = R.drawable.transition_background
    const val itemForeground = R.drawable.item_foreground
    const val veui_pointer_left = R.drawable.veui_pointer_left
    const val veui_pointer_right = R.drawable.veui_pointer_right
    const val trimmerRightPointer = R.drawable.trimmer_right_pointer
    const val trimmerLeftPointer = R.drawable.trimmer_left_pointer
    const val trimmerBorderLine = R.drawable.trimmer_border_line
}
