package timelineui

import com.fenriro.android.sdk.ve.timeline.domain.TimelineEffectEditorAction

/**
 * One action of a timeline editor's bottom bar and whether it is offered.
 */
data class TimelineActionItem(
    val action: TimelineEffectEditorAction,
    val enabled: Boolean
)
