/*
 * Lists timeline tools as icon-and-title rows and reports a tapped tool through onActionClicked.
 * bind stores each tool in its row's tag, and one listener shared by all rows reads it back, so no
 * adapter position is looked up on click. After any accepted click, the shared clickEnabled flag
 * drops clicks on every row until a delayed task resets it. Item identity and changes come from
 * ActionDiffCallbacks.
 */
package app.transitions

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ListAdapter

import app.editor.TimelineTool
import app.extensions.layoutInflater
import app.extensions.postDelayedAction
import app.extensions.setThrottledClickListener as setOnClickListenerThrottled
import app.media.gallery.CheckableData
import app.ui.BaseViewHolder

import resources.EditorIds
import resources.LayoutIds

class ActionsAdapter(
    private val onActionClicked: (TimelineTool) -> Unit
) : ListAdapter<CheckableData<TimelineTool>, BaseViewHolder<CheckableData<TimelineTool>>>(ActionDiffCallbacks.diffCallback) {

    companion object {
        private const val CLICK_DELAY = 300L
    }

    /**
     * Shared by all rows, so one accepted click blocks every tool for CLICK_DELAY ms, not only the
     * tapped one.
     */
    private var clickEnabled = true

    private inner class ActionViewHolder(itemView: View) : BaseViewHolder<CheckableData<TimelineTool>>(itemView) {

        init {
            itemView.setOnClickListenerThrottled(onClick = clickListener)
        }

        override fun bind(action: CheckableData<TimelineTool>) = with(itemView) {
            // The checked flag becomes the row's activated state.
            isActivated = action.checked
            findViewById<ImageView>(EditorIds.actionIcon).apply {
                setImageResource(action.data.iconResId)
            }
            findViewById<AppCompatTextView>(EditorIds.actionTitle).apply {
                text = itemView.context.getString(action.data.nameResId)
            }
            tag = action.data
        }
    }

    /**
     * A row whose tag is not a TimelineTool still starts the 300 ms lock but reports nothing.
     */
    private val clickListener = { view: View ->
        if (clickEnabled) {
            view.handler.lockClicksAndReenable()
            val value = view.tag
            if (value is TimelineTool) {
                onActionClicked(value)
            }
        }
    }

    // ignores further clicks until CLICK_DELAY has passed
    private fun Handler.lockClicksAndReenable() {
        clickEnabled = false
        postDelayedAction(CLICK_DELAY) {
            clickEnabled = true
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<CheckableData<TimelineTool>>, position: Int) {
        val item = currentList[position]
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CheckableData<TimelineTool>> {
        val context = parent.context
        val view = context.layoutInflater
            .inflate(LayoutIds.actionItem, parent, false)
        return ActionViewHolder(view)
    }
}
