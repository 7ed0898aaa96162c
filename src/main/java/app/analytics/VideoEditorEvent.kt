/*
 * Defines the editor analytics events: a stateless init and an opened event carrying its entry
 * screen.
 */
package app.analytics

import analytics.AnalyticsEvent
import app.editor.EditorScreen

sealed class VideoEditorEvent : AnalyticsEvent {
    object VideoEditorInit : VideoEditorEvent()
    data class VideoEditorOpened(val entryPoint: EditorScreen) : VideoEditorEvent()
}
