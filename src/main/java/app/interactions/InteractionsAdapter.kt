package app.interactions

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.editor.PollType
import app.editor.resolveAttrResId
import app.extensions.layoutInflater
import app.ui.BaseViewHolder
import resources.LayoutIds

class InteractionsAdapter(
    private val itemSize: Int,
    interactionsList: List<PollType>,
    private val onItemClickListener: (PollType) -> Unit
) : RecyclerView.Adapter<InteractionsAdapter.InteractionViewHolder>() {

    private val interactions: List<PollType> = interactionsList

    override fun onBindViewHolder(holder: InteractionViewHolder, position: Int) {
        holder.bind(interactions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InteractionViewHolder {
        val view = parent.context.layoutInflater
            .inflate(LayoutIds.itemInteraction, parent, false)
            .apply {
                // Forces each item to an itemSize square, replacing the layout params from the
                // inflated layout.
                layoutParams = ViewGroup.LayoutParams(itemSize, itemSize)
            }

        return InteractionViewHolder(view)
    }

    override fun getItemCount(): Int = interactions.size

    inner class InteractionViewHolder(itemView: View) : BaseViewHolder<PollType>(itemView) {
        override fun bind(data: PollType) {
            itemView.apply {
                // Assumes the item layout's root is an AppCompatImageView; any other root throws
                // ClassCastException on bind.
                val view = this as AppCompatImageView
                view.setImageResource(data.resolveAttrResId(view.context))
                // The listener is reset on every bind so a recycled holder reports the item it now
                // shows.
                setOnClickListener {
                    onItemClickListener(data)
                }
            }
        }
    }
}
