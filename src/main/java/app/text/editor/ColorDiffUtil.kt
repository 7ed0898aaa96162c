/*
 * Supplies one shared DiffUtil item callback for lists of colour resource ids, treating two items
 * as the same item with the same content exactly when their values are equal.
 */
package app.text.editor

import androidx.recyclerview.widget.DiffUtil

internal object ColorDiffUtil {

    internal val callback = ColorDiffCallback()

    internal class ColorDiffCallback : DiffUtil.ItemCallback<Int>() {
        override fun areItemsTheSame(oldItem: Int, newItem: Int): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Int, newItem: Int): Boolean {
            return oldItem == newItem
        }
    }
}
