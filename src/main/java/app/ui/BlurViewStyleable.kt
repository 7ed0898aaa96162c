/*
 * Gives six declare-styleable arrays and their indices to code outside app.R: a rounded constraint
 * layout, a throbber, a checkable effect view, a search view and two image views. Reading them
 * follows one pattern: pass an array to obtainStyledAttributes, read with the indices of that same
 * array, then recycle the TypedArray.
 */
package app.ui

import app.R

// Styleable attribute arrays and indices reached through this holder: each member is the app.R field it names.
object BlurViewStyleable {
    @JvmField val RoundedConstraintLayout: IntArray = R.styleable.RoundedConstraintLayout
    const val RoundedConstraintLayout_corner_radius = R.styleable.RoundedConstraintLayout_corner_radius
    @JvmField val ThrobberView: IntArray = R.styleable.ThrobberView
    const val ThrobberView_throbber_stroke_width = R.styleable.ThrobberView_throbber_stroke_width
    const val ThrobberView_throbber_circle_colors = R.styleable.ThrobberView_throbber_circle_colors
    /**
     * The checkableEffectView indices drop the R field's checkableEffectView_ prefix, unlike the
     * other groups here, so each constant's name differs from the field it holds.
     */
    @JvmField val checkableEffectView: IntArray = R.styleable.checkableEffectView
    const val checkableEffectViewSelectedScale = R.styleable.checkableEffectView_checkableEffectViewSelectedScale
    const val checkableEffectViewNormalScale = R.styleable.checkableEffectView_checkableEffectViewNormalScale
    const val checkableEffectViewCornerRadius = R.styleable.checkableEffectView_checkableEffectViewCornerRadius
    const val checkableEffectViewBorderDrawable = R.styleable.checkableEffectView_checkableEffectViewBorderDrawable
    const val checkableEffectViewOverlay = R.styleable.checkableEffectView_checkableEffectViewOverlay
    const val checkableEffectViewPadding = R.styleable.checkableEffectView_checkableEffectViewPadding
    const val checkableEffectViewTitleMarginTop = R.styleable.checkableEffectView_checkableEffectViewTitleMarginTop
    const val checkableEffectViewPreviewPosition = R.styleable.checkableEffectView_checkableEffectViewPreviewPosition
    const val checkableEffectViewTitleTextAppearance = R.styleable.checkableEffectView_checkableEffectViewTitleTextAppearance
    const val checkableEffectViewTitleActiveTextAppearance = R.styleable.checkableEffectView_checkableEffectViewTitleActiveTextAppearance
    /**
     * Getters such as getDimensionPixelSize or getInt take a default, which they return when the
     * layout and style leave an index unset.
     */
    @JvmField val EditorSearchView: IntArray = R.styleable.EditorSearchView
    const val EditorSearchView_editor_search_icon = R.styleable.EditorSearchView_editor_search_icon
    const val EditorSearchView_editor_search_hint = R.styleable.EditorSearchView_editor_search_hint
    const val EditorSearchView_editor_search_background = R.styleable.EditorSearchView_editor_search_background
    const val EditorSearchView_editor_search_background_tint = R.styleable.EditorSearchView_editor_search_background_tint
    const val EditorSearchView_editor_search_hint_color = R.styleable.EditorSearchView_editor_search_hint_color
    const val EditorSearchView_editor_search_cancel_text = R.styleable.EditorSearchView_editor_search_cancel_text
    const val EditorSearchView_editor_search_cancel_text_appearance = R.styleable.EditorSearchView_editor_search_cancel_text_appearance
    const val EditorSearchView_editor_search_cursor_drawable = R.styleable.EditorSearchView_editor_search_cursor_drawable
    const val EditorSearchView_editor_search_max_length = R.styleable.EditorSearchView_editor_search_max_length
    @JvmField val borderedImageView: IntArray = R.styleable.borderedImageView
    const val borderedImageViewCornerRadius = R.styleable.borderedImageView_borderedImageViewCornerRadius
    const val borderedImageViewBorderDrawable = R.styleable.borderedImageView_borderedImageViewBorderDrawable
    @JvmField val RoundedImageView: IntArray = R.styleable.RoundedImageView
    const val RoundedImageView_radius = R.styleable.RoundedImageView_radius
    /**
     * This is still an index into checkableEffectView, though it is listed after the other arrays.
     * Using it with a TypedArray obtained from any other array reads a slot that is not this
     * attribute.
     */
    const val checkableEffectViewImageSize = R.styleable.checkableEffectView_checkableEffectViewImageSize
}
