/*
 * Lists typefaces, each row drawn in its own font with its name, and reports taps through
 * onTypefaceSelected. Rows are diffed with TypefaceDiffUtil.callback. The highlighted row is
 * tracked as a position in selectedPosition and exposed by name through selectedFontName. Only the
 * owner moves the highlight, through selectTypeface; a tap alone does not change it.
 */
package app.text.editor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.extensions.setThrottledClickListener
import app.style.TypefaceEntry
import app.ui.BaseViewHolder

class TypefaceAdapter(
    private val onTypefaceSelected: (TypefaceEntry) -> Unit
) : ListAdapter<TypefaceEntry, TypefaceAdapter.TypefaceViewHolder>(TypefaceDiffUtil.callback) {

    var selectedPosition: Int = RecyclerView.NO_POSITION
        private set

    /**
     * Empty while nothing is selected, because getOrNull returns null for NO_POSITION (-1) or any
     * position outside the current list.
     */
    val selectedFontName: String
        get() = currentList.getOrNull(selectedPosition)?.name ?: ""

    /**
     * An entry missing from the current list falls back to position 0, highlighting the first
     * typeface.
     */
    fun selectTypeface(typeface: TypefaceEntry) {
        val position = currentList.withIndex().find { it.value == typeface }
        updateSelection(position?.index ?: 0)
    }

    /**
     * The previous row is refreshed first so it rebinds as not activated, then the new row rebinds
     * as activated; nothing old is refreshed while no row is selected.
     */
    private fun updateSelection(newPosition: Int) {
        if (selectedPosition > RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition)
        }
        selectedPosition = newPosition
        notifyItemChanged(selectedPosition)
    }

    override fun onBindViewHolder(holder: TypefaceViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class TypefaceViewHolder(rootView: View) : BaseViewHolder<TypefaceEntry>(rootView) {

        init {
            // The tapped entry is read from the view tag that bind writes, so it always matches
            // the row currently bound to this view.
            itemView.setThrottledClickListener { view ->
                val typeface = view.tag as TypefaceEntry
                onTypefaceSelected(typeface)
            }
        }

        override fun bind(data: TypefaceEntry) {
            itemView.tag = data
            val textView = itemView as AppCompatTextView
            textView.typeface = data.typeface
            textView.text = data.name
            // indexOf returns the first equal entry, so if an entry appears twice only its first
            // copy can show as activated.
            textView.isActivated = currentList.indexOf(data) == selectedPosition
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypefaceViewHolder {
        return TypefaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_typeface, parent, false))
    }
}
