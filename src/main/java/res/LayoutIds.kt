package res

import app.R

// Layouts reached through this holder: each member is the app.R field it names.
object LayoutIds {
    const val fragmentEditorText = R.layout.fragment_editor_text
    const val itemColorEffect = R.layout.item_color_effect
    const val viewEditorOverlay = R.layout.view_editor_overlay
    const val view_timeline_container = R.layout.view_timeline_container
    const val quizAnswerPopup = R.layout.quiz_answer_popup
}
