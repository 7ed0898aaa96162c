/*
 * Shows a horizontal palette of colour resource ids and reports taps to the owner through
 * onColorSelected. Items are diffed with ColorDiffUtil.callback. The highlighted swatch is tracked
 * as a list position in selectedPosition. Only the owner moves the highlight, by calling
 * selectColor; a tap alone does not change it.
 */
package app.text.editor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.extensions.setMargins
import app.extensions.setThrottledClickListener
import app.ui.BaseViewHolder
import com.fenriro.sdk.veui.ui.widget.CheckableColorView

class ColorPaletteAdapter(
    private val itemMargin: Int,
    private val onColorSelected: (color: Int) -> Unit
) : ListAdapter<Int, ColorPaletteAdapter.ColorViewHolder>(ColorDiffUtil.callback) {

    var selectedPosition: Int = RecyclerView.NO_POSITION
        private set

    /**
     * A colour missing from the current list falls back to position 0, so the first swatch is
     * highlighted instead.
     */
    fun selectColor(color: Int) {
        val position = currentList.withIndex().find { it.value == color }
        updateSelection(position?.index ?: 0)
    }

    /**
     * The old position is refreshed first so its swatch rebinds as not activated, then the new one
     * rebinds as activated; nothing old is refreshed while selectedPosition is still NO_POSITION.
     */
    private fun updateSelection(newPosition: Int) {
        if (selectedPosition > RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition)
        }
        selectedPosition = newPosition
        notifyItemChanged(selectedPosition)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ColorViewHolder(rootView: View) : BaseViewHolder<Int>(rootView) {

        init {
            // The click reads the colour from the view tag that bind writes, so each tap reports
            // the colour of the item currently bound to that view.
            itemView.setThrottledClickListener { view ->
                onColorSelected(view.tag as Int)
            }
        }

        override fun bind(data: Int) {
            itemView.tag = data
            val colorView = itemView as CheckableColorView
            // data is a colour resource id, so it is resolved against the view's context before
            // being shown.
            colorView.color = ContextCompat.getColor(colorView.context, data)
            // indexOf returns the first equal entry, so if a colour appears twice only its first
            // copy can show as activated.
            colorView.isActivated = currentList.indexOf(data) == selectedPosition
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        return ColorViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_color, parent, false)
        ).apply {
            // Each swatch gets the same left and right margin, so the gap between two swatches is
            // twice itemMargin.
            itemView.setMargins(left = itemMargin, right = itemMargin)
        }
    }
}
