/*
 * Gives view and tag ids of the editor screens to code outside app.R. app.res has another object
 * named EditorIds, so a file that uses both must import one under an alias. Because each id is
 * const, its value is inlined into callers at compile time.
 */
package app.resources

import app.R

// View and tag ids reached through this holder: each member is the app.R field it names.
object EditorIds {
    /**
     * Keys for View.setTag(int, Object) must be ids declared in resources, as these are; any other
     * int there makes setTag throw.
     */
    const val drawableTag = R.id.drawableTag
    const val stickerTag = R.id.stickerTag
    const val G0 = R.id.actionable_effect_preview // preview image of ActionableEffectView
    const val j = R.id.j
    const val F0 = R.id.actionable_effect_icon_download // download icon of ActionableEffectView
    /**
     * This is the same id as bottomSheet in app.res.EditorIds, so a lookup through either holder
     * finds the same view.
     */
    const val bottomSheetContainer = R.id.design_bottom_sheet // the sheet view of material's BottomSheetDialog
    const val loadingScreenTitle = R.id.loadingScreenTitle
    const val loadingScreenDescription = R.id.loadingScreenDescription
    const val loadingScreenCancelButton = R.id.loadingScreenCancelButton
    const val loadingScreenProgressView = R.id.loadingScreenProgressView
    const val effectDragMode = R.id.effectDragMode
    const val draftOptionsEditButton = R.id.draftOptionsEditButton
    const val draftOptionsDeleteButton = R.id.draftOptionsDeleteButton
    const val draftItemThumbnailImage = R.id.draftItemThumbnailImage
    const val draftOptionsButton = R.id.draftOptionsButton
    const val draftItemNameText = R.id.draftItemNameText
    const val draftItemDurationText = R.id.draftItemDurationText
    const val interestEditView = R.id.interestEditView
    /**
     * findViewById with one of these ids returns null when the inflated hierarchy declares no view
     * with that id.
     */
    const val editorActionsGuideline = R.id.editorActionsGuideline
    const val editorActionsContainer = R.id.editorActionsContainer
    const val editorBlurEffectsBtn = R.id.editorBlurEffectsBtn
    const val editorLutsEffectsBtn = R.id.editorLutsEffectsBtn
    const val editorInteractionsBtn = R.id.editorInteractionsBtn
    const val editorMaskEffectsBtn = R.id.editorMaskEffectsBtn
    const val editorMusicBtn = R.id.editorMusicBtn
    const val editorStickersBtn = R.id.editorStickersBtn
    const val editorViewConfigBtn = R.id.editorViewConfigBtn
    const val editorTextBtn = R.id.editorTextBtn
    const val editorTimeEffectsBtn = R.id.editorTimeEffectsBtn
    const val editorVisualEffectsBtn = R.id.editorVisualEffectsBtn
    const val editorTextAppearanceParamsGroup = R.id.editorTextAppearanceParamsGroup
    const val editorTextCancelBtn = R.id.editorTextCancelBtn
    const val editorTextCloseBtn = R.id.editorTextCloseBtn
    const val editorTextDoneBtn = R.id.editorTextDoneBtn
    const val editorTextAlignBtn = R.id.editorTextAlignBtn
    const val editorTextFillBtn = R.id.editorTextFillBtn
}
