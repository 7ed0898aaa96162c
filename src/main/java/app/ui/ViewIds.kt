package app.ui

import app.R

// View and tag ids reached through this holder: each member is the app.R field it names.
object ViewIds {
    const val visibilityAnimator = R.id.visibilityAnimator
    const val alertTitleText = R.id.alertTitleText
    const val alertDescriptionText = R.id.alertDescriptionText
    const val alertPositiveButton = R.id.alertPositiveButton
    const val alertNegativeButton = R.id.alertNegativeButton
    const val effectImageView = R.id.effectImageView
    const val effectOverlayView = R.id.effectOverlayView
    const val effectTitleView = R.id.effectTitleView
    const val editorSearchTextView = R.id.editorSearchTextView
    const val editorSearchCancelButton = R.id.editorSearchCancelButton
    const val editorSearchPasteItem = R.id.editorSearchPasteItem
    const val button = R.id.button
    const val message = R.id.message
}
