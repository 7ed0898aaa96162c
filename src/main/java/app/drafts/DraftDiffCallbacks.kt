/*
 * Treats two drafts as the same list item when their creation timestamps match, and as unchanged
 * only when they are fully equal.
 */
package app.drafts

import androidx.recyclerview.widget.DiffUtil
import com.fenriro.sdk.core.data.Draft

val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Draft>() {
    override fun areContentsTheSame(oldItem: Draft, newItem: Draft): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: Draft, newItem: Draft): Boolean {
        return oldItem.creationTimestampMs == newItem.creationTimestampMs
    }
}
