package resources

import app.R

// Layouts reached through this holder: each member is the app.R field it names.
object LayoutIds {
    const val transitionItem = R.layout.transition_item
    const val actionItem = R.layout.action_item
    const val bottomSheetInteractions = R.layout.bottom_sheet_interactions
    const val itemInteraction = R.layout.item_interaction
    const val viewTimelineEditor = R.layout.view_timeline_editor
    const val playbackControllerView = R.layout.playback_controller_view
}
