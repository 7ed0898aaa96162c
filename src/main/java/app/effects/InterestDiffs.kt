/*
 * DiffUtil callback for InterestData that uses plain equality for both identity and contents.
 */
package app.effects

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.veui.domain.InterestData

internal val InterestDiffs = object : DiffUtil.ItemCallback<InterestData>() {
	override fun areItemsTheSame(oldItem: InterestData, newItem: InterestData): Boolean {
		// Any change that alters equals is seen as a removal plus an insertion, never as an
		// in-place update.
		return oldItem == newItem
	}

	override fun areContentsTheSame(oldItem: InterestData, newItem: InterestData): Boolean {
		return oldItem == newItem
	}
}
