/*
 * Supplies, on each call, the timeline tools offered as actions.
 */
package app.transitions

import app.editor.TimelineTool

fun interface ActionProvider {
    fun provide(): List<TimelineTool>
}
