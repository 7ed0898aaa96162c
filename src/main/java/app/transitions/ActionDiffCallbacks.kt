/*
 * Diffs timeline-tool rows: two rows are the same item when their tools share nameResId, and
 * unchanged only when the two CheckableData values are equal, checked flag included.
 */
package app.transitions

import androidx.recyclerview.widget.DiffUtil

import app.editor.TimelineTool
import app.media.gallery.CheckableData

internal object ActionDiffCallbacks {
    val diffCallback = object : DiffUtil.ItemCallback<CheckableData<TimelineTool>>() {
        override fun areContentsTheSame(oldItem: CheckableData<TimelineTool>, newItem: CheckableData<TimelineTool>): Boolean {
            return oldItem == newItem
        }

        override fun areItemsTheSame(oldItem: CheckableData<TimelineTool>, newItem: CheckableData<TimelineTool>): Boolean {
            return oldItem.data.nameResId == newItem.data.nameResId
        }
    }
}
