/*
 * Collects dimension resource ids for the interactions sheet, its text sizes and the timeline; a
 * caller turns one into pixels through Resources, for example getDimensionPixelSize.
 */
package resources

import app.R

// Dimensions reached through this holder: each member is the app.R field it names.
object Dimens {
    const val interactionsHeaderSpacing = R.dimen.interactionsHeaderSpacing
    const val interactionsContentSpacing = R.dimen.interactionsContentSpacing
    const val interactionsGridSpacing = R.dimen.interactionsGridSpacing
    const val interactionsSheetPaddingTop = R.dimen.interactionsSheetPaddingTop
    const val interactionsTitleSpacing = R.dimen.interactionsTitleSpacing
    const val interactionsSheetPaddingBottom = R.dimen.interactionsSheetPaddingBottom
    /**
     * Sizes and paddings come in numbered pairs, so interactionTextSize2 goes with
     * interactionTextPadding2; a new level needs both members.
     */
    const val interactionTextSize1 = R.dimen.interactionTextSize1
    const val interactionTextPadding1 = R.dimen.interactionTextPadding1
    const val interactionTextSize2 = R.dimen.interactionTextSize2
    const val interactionTextPadding2 = R.dimen.interactionTextPadding2
    const val interactionTextSize3 = R.dimen.interactionTextSize3
    const val interactionTextPadding3 = R.dimen.interactionTextPadding3
    const val interactionTextSize4 = R.dimen.interactionTextSize4
    const val interactionTextPadding4 = R.dimen.interactionTextPadding4
    /**
     * The timeline sizes follow and are not part of the interaction group above.
     */
    const val timelineHeight = R.dimen.timelineHeight
    const val timelineThumbWidth = R.dimen.timelineThumbWidth
    const val timelineThumbHeight = R.dimen.timelineThumbHeight
}
