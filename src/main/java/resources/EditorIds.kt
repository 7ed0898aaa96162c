/*
 * Gathers view ids that code passes to findViewById inside the editor's inflated layouts; an id
 * only finds a view in a tree that declares it.
 */
package resources

import app.R

// View and tag ids reached through this holder: each member is the app.R field it names.
object EditorIds {
    /**
     * The four transition ids name a container, then the frame, thumbnail and title of one
     * transition item.
     */
    const val transitionParent = R.id.transitionParent
    const val transitionItemFrame = R.id.transitionItemFrame
    const val transitionItemThumb = R.id.transitionItemThumb
    const val transitionItemTitle = R.id.transitionItemTitle
    /**
     * EffectEditorActionsAdapter uses these two ids to find the icon and title of each action row
     * inflated from LayoutIds.actionItem.
     */
    const val actionIcon = R.id.actionIcon
    const val actionTitle = R.id.actionTitle
    const val editorInteractionsTitle = R.id.editorInteractionsTitle
    const val editorInteractionsDescription = R.id.editorInteractionsDescription
    const val editorInteractionsRecyclerView = R.id.editorInteractionsRecyclerView
    const val editorInteractionsCloseButton = R.id.editorInteractionsCloseButton
    const val designBottomSheet = R.id.design_bottom_sheet // the sheet view of material's BottomSheetDialog
    const val timelineThumbNailsView = R.id.timelineThumbNailsView
    const val timelineEffectsView = R.id.timelineEffectsView
    const val timelineSeekBar = R.id.timelineSeekBar
    const val playbackControllerCancelButton = R.id.playbackControllerCancelButton
    const val playbackControllerDoneButton = R.id.playbackControllerDoneButton
    const val playbackControllerPlayButton = R.id.playbackControllerPlayButton
}
