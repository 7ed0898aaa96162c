/*
 * Collects dimension resource ids as const vals, so each is a compile-time int inlined where it is
 * read, and never a size itself.
 */
package res

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object Dimens {
    /**
     * Resolve through Resources: getDimension gives float pixels, getDimensionPixelSize rounds and
     * getDimensionPixelOffset truncates, so 10.5 px becomes 11 or 10.
     */
    const val textRadius = R.dimen.textRadius
    const val colorItemSize = R.dimen.colorItemSize
    const val colorItemHalfSpacing = R.dimen.colorItemHalfSpacing
    /**
     * Member names copy the resource names exactly, whatever their style, so renaming a resource
     * means renaming the member too.
     */
    const val POINTER_SIZE = R.dimen.POINTER_SIZE
    const val editorBackButtonPadding = R.dimen.editorBackButtonPadding
    const val scrollStep = R.dimen.scrollStep
    const val itemHeight = R.dimen.itemHeight
    const val transitionSize = R.dimen.transitionSize
    const val transitionIconSize = R.dimen.transitionIconSize
    const val timeline_volume_offset = R.dimen.timeline_volume_offset
    const val veuiTimelineHeight = R.dimen.veuiTimelineHeight
    const val veuiTimelineLayoutMargin = R.dimen.veuiTimelineLayoutMargin
    const val veuiTimelineEffectPadding = R.dimen.veuiTimelineEffectPadding
    const val veuiEffectTimelinePointerWidth = R.dimen.veuiEffectTimelinePointerWidth
    /**
     * Values read through a Resources object follow the current configuration, so a dimen with
     * density- or screen-qualified variants can differ between devices while this id stays the
     * same.
     */
    const val quizPopupVerticalOffset = R.dimen.quizPopupVerticalOffset
    const val quizPopupVerticalPadding = R.dimen.quizPopupVerticalPadding
    const val quizPopupHorizontalOffset = R.dimen.quizPopupHorizontalOffset
    const val quizPopupHorizontalInset = R.dimen.quizPopupHorizontalInset
    const val quizPopupWidth = R.dimen.quizPopupWidth
    const val quizAnswerAddTranslation = R.dimen.quizAnswerAddTranslation
    const val pollAnswerCornerRadius = R.dimen.pollAnswerCornerRadius
    const val pollAnswerStrokeWidth = R.dimen.pollAnswerStrokeWidth
    const val pollAnswerWidth = R.dimen.pollAnswerWidth
    const val pollAnswerHeight = R.dimen.pollAnswerHeight
    /**
     * Deleting any of these resources removes its R field, so the matching line here stops
     * compiling and points at what still depends on it.
     */
    const val trimmerPlayerLineWidth = R.dimen.trimmerPlayerLineWidth
    const val trimmerHandleLineWidth = R.dimen.trimmerHandleLineWidth
    const val trimmerHorizontalPadding = R.dimen.trimmerHorizontalPadding
    const val trimmerPointerWidth = R.dimen.trimmerPointerWidth
    const val trimmerVerticalOffset = R.dimen.trimmerVerticalOffset
    const val trimmerHeight = R.dimen.trimmerHeight
    const val trimmerIndicatorHeight = R.dimen.trimmerIndicatorHeight
    const val trimmerIndicatorWidth = R.dimen.trimmerIndicatorWidth
    const val DIMEN_MIXED_TOP_OFFSET = R.dimen.DIMEN_MIXED_TOP_OFFSET
    const val DIMEN_MIXED_START_OFFSET = R.dimen.DIMEN_MIXED_START_OFFSET
    const val DIMEN_MIXED_VIDEO_RADIUS = R.dimen.DIMEN_MIXED_VIDEO_RADIUS
    const val DIMEN_TOP_ALIGNED_TOP_OFFSET = R.dimen.DIMEN_TOP_ALIGNED_TOP_OFFSET
    const val DIMEN_TOP_ALIGNED_BOTTOM_OFFSET = R.dimen.DIMEN_TOP_ALIGNED_BOTTOM_OFFSET
    const val DIMEN_TOP_ALIGNED_CENTER_OFFSET = R.dimen.DIMEN_TOP_ALIGNED_CENTER_OFFSET
    const val DIMEN_TOP_ALIGNED_VIDEO_RADIUS = R.dimen.DIMEN_TOP_ALIGNED_VIDEO_RADIUS
}
