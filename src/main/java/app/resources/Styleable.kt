/*
 * Gives the declare-styleable arrays named EditorActionsView and EditorTextActionsView, with their
 * attribute indices, to code outside app.R. An array is passed to obtainStyledAttributes. Each
 * index constant is only meaningful against the TypedArray that its own array produced.
 */
package app.resources

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object Styleable {
    @JvmField val EditorActionsView: IntArray = R.styleable.EditorActionsView
    /**
     * Indices come in pairs, a plain icon and an applied icon per action. TypedArray.getDrawable
     * returns null for whichever one the layout and style leave unset.
     */
    const val EditorActionsView_colorEffectsIcon = R.styleable.EditorActionsView_colorEffectsIcon
    const val EditorActionsView_colorEffectsAppliedIcon = R.styleable.EditorActionsView_colorEffectsAppliedIcon
    const val EditorActionsView_visualEffectsIcon = R.styleable.EditorActionsView_visualEffectsIcon
    const val EditorActionsView_visualEffectsAppliedIcon = R.styleable.EditorActionsView_visualEffectsAppliedIcon
    const val EditorActionsView_timeEffectsIcon = R.styleable.EditorActionsView_timeEffectsIcon
    const val EditorActionsView_timeEffectsAppliedIcon = R.styleable.EditorActionsView_timeEffectsAppliedIcon
    const val EditorActionsView_musicIcon = R.styleable.EditorActionsView_musicIcon
    const val EditorActionsView_musicAppliedIcon = R.styleable.EditorActionsView_musicAppliedIcon
    const val EditorActionsView_textIcon = R.styleable.EditorActionsView_textIcon
    const val EditorActionsView_textAppliedIcon = R.styleable.EditorActionsView_textAppliedIcon
    const val EditorActionsView_stickerIcon = R.styleable.EditorActionsView_stickerIcon
    const val EditorActionsView_stickerAppliedIcon = R.styleable.EditorActionsView_stickerAppliedIcon
    const val EditorActionsView_interactionIcon = R.styleable.EditorActionsView_interactionIcon
    const val EditorActionsView_interactionAppliedIcon = R.styleable.EditorActionsView_interactionAppliedIcon
    const val EditorActionsView_maskIcon = R.styleable.EditorActionsView_maskIcon
    const val EditorActionsView_maskAppliedIcon = R.styleable.EditorActionsView_maskAppliedIcon
    const val EditorActionsView_blurEffectsIcon = R.styleable.EditorActionsView_blurEffectsIcon
    const val EditorActionsView_blurEffectsAppliedIcon = R.styleable.EditorActionsView_blurEffectsAppliedIcon
    @JvmField val EditorTextActionsView: IntArray = R.styleable.EditorTextActionsView
    const val EditorTextActionsView_fillIcon = R.styleable.EditorTextActionsView_fillIcon
    const val EditorTextActionsView_fillAppliedIcon = R.styleable.EditorTextActionsView_fillAppliedIcon
    /**
     * These are three alignment icons with no applied variant, followed by close and confirm
     * icons.
     */
    const val EditorTextActionsView_alignmentFirstIcon = R.styleable.EditorTextActionsView_alignmentFirstIcon
    const val EditorTextActionsView_alignmentSecondIcon = R.styleable.EditorTextActionsView_alignmentSecondIcon
    const val EditorTextActionsView_alignmentThirdIcon = R.styleable.EditorTextActionsView_alignmentThirdIcon
    const val EditorTextActionsView_closeIcon = R.styleable.EditorTextActionsView_closeIcon
    const val EditorTextActionsView_confirmIcon = R.styleable.EditorTextActionsView_confirmIcon
}
