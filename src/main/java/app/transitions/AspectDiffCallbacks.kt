/*
 * Shared DiffUtil callback for aspect settings lists. Two items are the same only when they are
 * fully equal under CheckableData's equals, so a flipped checked flag is diffed as a removal plus
 * an insertion rather than an in-place change.
 */
package app.transitions

import androidx.recyclerview.widget.DiffUtil
import app.media.gallery.CheckableData
import com.fenriro.sdk.veui.data.aspect.AspectSettings

object AspectDiffCallbacks {
    val diffCallback = AspectDiffCallbackImpl()

    class AspectDiffCallbackImpl : DiffUtil.ItemCallback<CheckableData<AspectSettings>>() {
        override fun areContentsTheSame(
            oldItem: CheckableData<AspectSettings>,
            newItem: CheckableData<AspectSettings>
        ): Boolean = oldItem == newItem

        override fun areItemsTheSame(
            oldItem: CheckableData<AspectSettings>,
            newItem: CheckableData<AspectSettings>
        ): Boolean = oldItem == newItem
    }
}
