/*
 * Gives the timeline tools in fixed order: rotate, split, trim, delete.
 */
package app.transitions

import app.editor.TimelineTool

class TimelineActionsProvider : ActionProvider {

    override fun provide(): List<TimelineTool> {
        return listOf(TimelineTool.ROTATE, TimelineTool.SPLIT, TimelineTool.TRIM, TimelineTool.DELETE)
    }
}
