/*
 * Diffs video range lists, using the media id for item identity and full equality for content.
 */
package app.transitions

import androidx.recyclerview.widget.DiffUtil
import app.media.gallery.CheckableData
import com.fenriro.sdk.ve.domain.VideoRecordRange

object VideoRecordRangeDiffCallbacks {
    val diffCallback = VideoRecordRangeDiffCallbackImpl()

    class VideoRecordRangeDiffCallbackImpl : DiffUtil.ItemCallback<CheckableData<VideoRecordRange>>() {
        override fun areContentsTheSame(
            oldItem: CheckableData<VideoRecordRange>,
            newItem: CheckableData<VideoRecordRange>
        ): Boolean = oldItem == newItem

        override fun areItemsTheSame(
            oldItem: CheckableData<VideoRecordRange>,
            newItem: CheckableData<VideoRecordRange>
        ): Boolean = oldItem.data.mediaId == newItem.data.mediaId

        // When the checked flag differs, returning the new item lets the adapter rebind from the
        // payload. When other fields change but checked does not, for example a new duration, null
        // gives a plain full rebind.
        override fun getChangePayload(
            oldItem: CheckableData<VideoRecordRange>,
            newItem: CheckableData<VideoRecordRange>
        ): CheckableData<VideoRecordRange>? {
            return if (oldItem.checked == newItem.checked) {
                null
            } else {
                newItem
            }
        }
    }
}
