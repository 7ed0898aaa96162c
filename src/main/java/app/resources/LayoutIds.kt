package app.resources

import app.R

// Layouts reached through this holder: each member is the app.R field it names.
object LayoutIds {
    const val stickerImage = R.layout.sticker_image
    const val stickerPlaceholder = R.layout.sticker_placeholder
    const val l = R.layout.l
    const val j = R.layout.j
    const val k = R.layout.k
    const val loadingScreenLayout = R.layout.loading_screen_layout
    const val popupDraftOptions = R.layout.popup_draft_options
    const val itemDraft = R.layout.item_draft
    const val viewEditorActions = R.layout.view_editor_actions
    const val viewEditorTextActions = R.layout.view_editor_text_actions
}
