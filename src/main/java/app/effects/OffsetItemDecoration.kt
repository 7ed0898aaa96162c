/*
 * RecyclerView decoration that puts the same EdgeOffset, halved, around every item.
 */
package app.effects

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class OffsetItemDecoration(
	private val offset: EdgeOffset
) : RecyclerView.ItemDecoration() {
	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		// Neighbouring edges add up: left 16 and right 16 give 8 + 8 = 16 between items; odd
		// values round down, so 15 gives 7.
		outRect.left = offset.left / 2
		outRect.top = offset.top / 2
		outRect.right = offset.right / 2
		outRect.bottom = offset.bottom / 2
	}
}
