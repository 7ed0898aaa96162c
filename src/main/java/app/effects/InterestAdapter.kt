/*
 * Shows InterestData as clickable text rows in a RecyclerView, tinting each row's icon and passing
 * taps to onItemClick. ListAdapter diffs each submitted list with InterestDiffs,
 * onCreateViewHolder inflates one row layout per holder, and bind fills it in.
 */
package app.effects

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.extensions.layoutInflater
import app.res.ColorResIds
import app.res.LayoutIds
import app.ui.BaseViewHolder
import com.fenriro.sdk.veui.domain.InterestData

internal class InterestAdapter : ListAdapter<InterestData, BaseViewHolder<InterestData>>(InterestDiffs) {

	/**
	 * Assign this to receive taps; until then taps are ignored.
	 */
	var onItemClick: (InterestData) -> Unit = NoOpClickListener

	override fun onBindViewHolder(
		holder: BaseViewHolder<InterestData>,
		position: Int
	) {
		val data = getItem(position)
		holder.bind(data)
	}

	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	): BaseViewHolder<InterestData> {
		val inflater = parent.context.layoutInflater
		val view = inflater.inflate(LayoutIds.interestItem, parent, false)
		return InterestViewHolder(view)
	}

	inner class InterestViewHolder(
		view: View,
	): BaseViewHolder<InterestData>(view) {
		override fun bind(data: InterestData) {
			// The inflated row root must be an AppCompatTextView, or the cast throws
			// ClassCastException.
			with(itemView as AppCompatTextView) {
				text = data.interest
				// Index 0 is the start (left) compound drawable, so the row layout must set one.
				compoundDrawables[0].colorFilter =
					PorterDuffColorFilter(ContextCompat.getColor(context, ColorResIds.interestIconTint), PorterDuff.Mode.SRC_ATOP)
				setOnClickListener {
					// The position is read when the click happens, not at bind time, so it still
					// matches the item after moves; NO_POSITION, for example during a removal, is
					// skipped.
					val position = adapterPosition
					if (position != RecyclerView.NO_POSITION) onItemClick(currentList[position])
				}
			}
		}
	}
}
