/*
 * Lists four clip tools, rotate, split, trim and delete, each pairing a drawable icon id with a
 * name string id.
 */
package app.editor

import app.resources.DrawableResIds
import app.resources.StringResIds

enum class TimelineTool(
    val iconResId: Int,
    val nameResId: Int,
) {
    ROTATE(DrawableResIds.rotate_item, StringResIds.clip_tool_rotate),
    SPLIT(DrawableResIds.split_item, StringResIds.clip_tool_split),
    TRIM(DrawableResIds.trim_item, StringResIds.clip_tool_trim),
    DELETE(DrawableResIds.delete_item, StringResIds.clip_tool_delete),
}
