/*
 * Supplies the DiffUtil callback that lets a list adapter tell which items changed between
 * submitted lists of ChosenItem.
 */
package garnerex.ui

import androidx.recyclerview.widget.DiffUtil

import app.garnerex.ChosenItem
import app.garnerex.ChosenItem.CategoryItem
import app.garnerex.ChosenItem.TrackItem

val diffCallback = object : DiffUtil.ItemCallback<ChosenItem>() {

    override fun areContentsTheSame(oldItem: ChosenItem, newItem: ChosenItem) =
        oldItem == newItem

    // Items match only when both are the same subtype with equal category or track id; mixed
    // subtypes never match.
    override fun areItemsTheSame(oldItem: ChosenItem, newItem: ChosenItem): Boolean {
        return when {
            oldItem is CategoryItem && newItem is CategoryItem ->
                oldItem.trackCategory.id == newItem.trackCategory.id
            oldItem is TrackItem && newItem is TrackItem ->
                oldItem.track.id == newItem.track.id
            else -> false
        }
    }
}
