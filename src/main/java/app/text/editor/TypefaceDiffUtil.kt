/*
 * Supplies one shared DiffUtil item callback for typeface entries, treating two entries as the
 * same item with the same content exactly when they are equal, so any changed entry is handled as
 * a replaced row.
 */
package app.text.editor

import androidx.recyclerview.widget.DiffUtil
import app.style.TypefaceEntry

internal object TypefaceDiffUtil {

    internal val callback = TypefaceDiffCallback()

    internal class TypefaceDiffCallback : DiffUtil.ItemCallback<TypefaceEntry>() {
        override fun areItemsTheSame(oldItem: TypefaceEntry, newItem: TypefaceEntry): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: TypefaceEntry, newItem: TypefaceEntry): Boolean {
            return oldItem == newItem
        }
    }
}
