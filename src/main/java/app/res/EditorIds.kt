package app.res

import app.R

// View and tag ids reached through this holder: each member is the app.R field it names.
object EditorIds {
    const val editorStickersSearchView = R.id.editorStickersSearchView
    const val editorStickersContentParentView = R.id.editorStickersContentParentView
    const val editorStickersRecyclerView = R.id.editorStickersRecyclerView
    const val retryButton = R.id.retryButton
    const val bottomSheet = R.id.design_bottom_sheet // the sheet view of material's BottomSheetDialog
    const val editorStickersNoStickers = R.id.editorStickersNoStickers
    const val editorStickersNoConnection = R.id.editorStickersNoConnection
    const val stickersParentView = R.id.stickersParentView
    const val aspectSettingsParent = R.id.aspectSettingsParent
    const val aspectSettingsIcon = R.id.aspectSettingsIcon
    const val aspectSettingsDescription = R.id.aspectSettingsDescription
    const val thumbImageView = R.id.thumbImageView
    const val thumbDurationText = R.id.thumbDurationText
}
