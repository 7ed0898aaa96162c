/*
 * Shows the available interaction kinds as square tiles in a RecyclerView and reports a tapped
 * kind to a callback. The list is fixed when the adapter is built. Each tile is inflated from one
 * layout and forced to itemSize by itemSize pixels. Binding then sets the tile's background, label
 * and click handler.
 */
package app.interactions

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
                // Overrides whatever size the inflated layout declares, so every tile is an
                // itemSize square.
                layoutParams = ViewGroup.LayoutParams(itemSize, itemSize)
            }

        return InteractionViewHolder(view)
    }

    override fun getItemCount(): Int = interactions.size

    inner class InteractionViewHolder(itemView: View) : BaseViewHolder<PollType>(itemView) {
        override fun bind(data: PollType) {
            itemView.apply {
                // The item layout's root is a TextView: the kind's picture with its name on it (the
                // placeholder pictures carry no word).
                val view = this as TextView
                view.setBackgroundResource(data.resolveAttrResId(view.context))
                // Turns the enum name into a label, e.g. QUESTION becomes question and then
                // Question.
                view.text = data.name.lowercase().replaceFirstChar(Char::uppercase)
                // The listener is set again on each bind and replaces the one from the holder's
                // previous item, so a recycled tile reports the kind it now shows.
                setOnClickListener {
                    onItemClickListener(data)
                }
            }
        }
    }
}
