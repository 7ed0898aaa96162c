/*
 * Gathers id resources as const vals; each is a compile-time int inlined into the code that reads
 * it, so it compares equal to the same R.id field anywhere in the app.
 */
package res

import app.R

// View and tag ids reached through this holder: each member is the app.R field it names.
object EditorIds {
    /**
     * If used as the key of View.setTag(int, Object), the key must be a resource id like this one;
     * a number made up in code makes that call throw IllegalArgumentException.
     */
    const val animatorTag = R.id.animatorTag
    /**
     * findViewById with one of these ids returns null when the inflated layout has no view
     * carrying it, so each call site must match the layout it searches.
     */
    const val editorTextActionsView = R.id.editorTextActionsView
    const val editorTextInputText = R.id.editorTextInputText
    const val editorTextKeyboardSpace = R.id.editorTextKeyboardSpace
    const val editorTextBarrier = R.id.editorTextBarrier
    const val editorTextColorRecyclerView = R.id.editorTextColorRecyclerView
    const val editorTextTypefaceRecyclerView = R.id.editorTextTypefaceRecyclerView
    const val editorTextColorParentView = R.id.editorTextColorParentView
    const val editorTextColorImageView = R.id.editorTextColorImageView
    const val editorTextTypefaceParentView = R.id.editorTextTypefaceParentView
    const val editorTextTypefaceImageView = R.id.editorTextTypefaceImageView
    /**
     * An id names no single view: the same R.id value can be given to views in several layouts,
     * and findViewById returns the first match in the searched tree.
     */
    const val editorActionsView = R.id.editorActionsView
    const val editorBackView = R.id.editorBackView
    const val editorVisualEffectsBtn = R.id.editorVisualEffectsBtn
    const val editorMaskEffectsBtn = R.id.editorMaskEffectsBtn
    const val editorTimeEffectsBtn = R.id.editorTimeEffectsBtn
    const val editorLutsEffectsBtn = R.id.editorLutsEffectsBtn
    const val editorMusicBtn = R.id.editorMusicBtn
    const val editorNextButton = R.id.editorNextButton
    const val editorStickersBtn = R.id.editorStickersBtn
    const val editorTextBtn = R.id.editorTextBtn
    const val editorTrimBtn = R.id.editorTrimBtn
    const val editorBlurEffectsBtn = R.id.editorBlurEffectsBtn
    const val editorTopLeftIconView = R.id.editorTopLeftIconView
    const val editorTopRightIconView = R.id.editorTopRightIconView
    const val editorVisualAndTimeEffectsParentView = R.id.editorVisualAndTimeEffectsParentView
    const val editorColorEffectsParentView = R.id.editorColorEffectsParentView
    const val lutIntensityContainer = R.id.lutIntensityContainer
    const val lutIntensitySeekBar = R.id.lutIntensitySeekBar
    const val lutIntensityValueView = R.id.lutIntensityValueView
    const val editorBoardView = R.id.editorBoardView
    const val editorPlaybackControllerView = R.id.editorPlaybackControllerView
    const val editorConfigViewerCloseView = R.id.editorConfigViewerCloseView
    const val editorColorEffectsRecyclerView = R.id.editorColorEffectsRecyclerView
    const val editorViewConfigBtn = R.id.editorViewConfigBtn
    const val editorConfigViewerParentView = R.id.editorConfigViewerParentView
    const val editorInteractionsBtn = R.id.editorInteractionsBtn
    const val editorEffectsRecyclerView = R.id.editorEffectsRecyclerView
    const val editorTimeLineView = R.id.editorTimeLineView
    const val editorEffectUndoBtn = R.id.editorEffectUndoBtn
    const val editorWaitDialog = R.id.editorWaitDialog
    /**
     * Moving this id to another view in a layout changes what every reader finds with no compile
     * error, since only the int is shared.
     */
    const val editorSurfaceView = R.id.editorSurfaceView
    const val editorConfigViewerTextView = R.id.editorConfigViewerTextView
    const val editorSurfaceContainer = R.id.editorSurfaceContainer
    /**
     * A member whose resource is deleted stops compiling, which shows every place still depending
     * on it.
     */
    const val videoRangeTag = R.id.videoRangeTag
    const val timelineVideoContainerView = R.id.timelineVideoContainerView
    const val timelineEffectContainerView = R.id.timelineEffectContainerView
    const val timelineEffectContainerTopIncrementIndicatorView = R.id.timelineEffectContainerTopIncrementIndicatorView
    const val timelineEffectContainerBottomIncrementIndicatorView = R.id.timelineEffectContainerBottomIncrementIndicatorView
    const val timelineEffectContainerTopShadowView = R.id.timelineEffectContainerTopShadowView
    const val timelineEffectContainerBottomShadowView = R.id.timelineEffectContainerBottomShadowView
    const val timelineSingleTimelineView = R.id.timelineSingleTimelineView
    const val timelineAddVideo = R.id.timelineAddVideo
    const val timelineContainerBottomTouchLine = R.id.timelineContainerBottomTouchLine
    const val timelineCurrentTime = R.id.timelineCurrentTime
    const val videoVolumeView = R.id.videoVolumeView
    const val timelineDuration = R.id.timelineDuration
    /**
     * Snake-case names such as this one are kept as the resource declares them, since each member
     * copies its R field's name.
     */
    const val veui_effects_timeline_item_color_tag = R.id.veui_effects_timeline_item_color_tag
    const val veui_effects_timeline_item_view_tag = R.id.veui_effects_timeline_item_view_tag
    /**
     * Android saves and restores a view's state, such as an EditText's text, only when the view
     * has an id, so removing one of these ids from a layout also drops that state.
     */
    const val quizQuestionEditView = R.id.quizQuestionEditView
    const val answersRecyclerView = R.id.answersRecyclerView
    const val questionEditView = R.id.questionEditView
    const val answerEditView = R.id.answerEditView
    const val pollQuestionView = R.id.pollQuestionView
    const val pollPositiveEditView = R.id.pollPositiveEditView
    const val pollNegativeEditView = R.id.pollNegativeEditView
}
