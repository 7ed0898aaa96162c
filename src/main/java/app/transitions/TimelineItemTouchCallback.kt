/*
 * Drives horizontal drag reordering through ItemTouchHelper and reports events to a
 * TimelineActionCallback. A long press starts a drag only while isReorderable() is true, and each
 * accepted move is forwarded to onItemMoved. The dragged position is marked selected when a
 * non-idle action starts and unselected in clearView. Swiping is off, and auto-scroll at the edges
 * uses fixed steps.
 */
package app.transitions

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Callback for reordering timeline items by dragging them.
 */
class TimelineItemTouchCallback(
    private val actionCallback: TimelineActionCallback
) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    @Suppress("MagicNumber")
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Checked on every touch, so a change to isReorderable takes effect on the next drag;
        // returning 0 blocks drag and swipe alike.
        val dragFlags = if (actionCallback.isReorderable()) {
            makeMovementFlags(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        } else {
            0
        }
        return dragFlags
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val sourcePos = source.bindingAdapterPosition
        val targetPos = target.bindingAdapterPosition
        // Moves only when the view type matches on both holders and the positions differ; false leaves the
        // adapter untouched.
        return if (source.itemViewType == target.itemViewType && sourcePos != targetPos) {
            actionCallback.onItemMoved(sourcePos, targetPos)
            true
        } else false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        return
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Idle is skipped because ItemTouchHelper reports the end of a drag with a null holder and
        // ACTION_STATE_IDLE; deselection happens in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
            actionCallback.onItemSelectionChanged(viewHolder.bindingAdapterPosition, true)
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        actionCallback.onItemSelectionChanged(viewHolder.bindingAdapterPosition, false)
        super.clearView(recyclerView, viewHolder)
    }

    /**
     * Ignores sizes and elapsed time. The step is 10 px when viewSizeOutOfBounds is positive and
     * -20 px otherwise, so backward scrolling moves twice as far per step.
     */
    override fun interpolateOutOfBoundsScroll(
        recyclerView: RecyclerView,
        viewSize: Int,
        viewSizeOutOfBounds: Int,
        totalSize: Int,
        msSinceStartScroll: Long
    ): Int {
        return if (viewSizeOutOfBounds > 0) {
            SCROLL_FORWARD_THRESHOLD
        } else {
            SCROLL_BACKWARD_THRESHOLD
        }
    }

    interface TimelineActionCallback {

        fun onItemMoved(fromPosition: Int, toPosition: Int)

        fun onItemSelectionChanged(position: Int, isSelected: Boolean)

        fun isReorderable(): Boolean
    }

    companion object {

        private const val SCROLL_BACKWARD_THRESHOLD = -20

        private const val SCROLL_FORWARD_THRESHOLD = 10
    }
}
