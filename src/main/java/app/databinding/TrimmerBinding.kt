/*
 * Wraps an inflated trimmer layout whose root must be a FrameLayout, looking up each child view
 * once, when the binding is built. Both entry points end in bind, which casts the root, so a
 * layout with any other root type fails there with a ClassCastException. The fields are plain
 * references, fixed for the binding's life, so a fragment that inflates its view again needs a new
 * binding.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import com.fenriro.sdk.core.ui.widget.WaitDialogView
import com.fenriro.sdk.veui.ui.widget.TrimmerView
import com.fenriro.sdk.veui.ui.widget.timeline.TimelineContainerView

/**
 * View binding of fragment_video_trimmer: the views VideoTrimmerFragment uses.
 */
class TrimmerBinding private constructor(val root: FrameLayout) {
    /**
     * The root itself, under the name the fragment uses; unlike the other fields it needs no
     * lookup.
     */
    val trimmerParentView: FrameLayout = root
    val trimmerInsetsContainer: LinearLayout = root.findViewById(R.id.trimmerInsetsContainer)
    val trimmerActionCancelButton: ImageView = root.findViewById(R.id.trimmerActionCancelButton)
    val trimmerActionDoneButton: ImageView = root.findViewById(R.id.trimmerActionDoneButton)
    val trimAspectBtn: ImageView = root.findViewById(R.id.trimAspectBtn)
    val trimSurfaceView: SurfaceView = root.findViewById(R.id.trimSurfaceView)
    val trimPlayButton: ImageView = root.findViewById(R.id.trimPlayButton)
    val trimmerTimelineView: TimelineContainerView = root.findViewById(R.id.trimmerTimelineView)
    val singleTrimmerView: TrimmerView = root.findViewById(R.id.singleTrimmerView)
    val singleTrimmerCurrentTimeView: TextView = root.findViewById(R.id.singleTrimmerCurrentTimeView)
    val singleTrimmerTotalTimeView: TextView = root.findViewById(R.id.singleTrimmerTotalTimeView)
    val trimmerAspectsRecyclerView: RecyclerView = root.findViewById(R.id.trimmerAspectsRecyclerView)
    val trimmerTransitionsRecyclerView: RecyclerView = root.findViewById(R.id.trimmerTransitionsRecyclerView)
    val trimmerThumbsHintText: TextView = root.findViewById(R.id.trimmerThumbsHintText)
    val trimmerThumbsRecyclerView: RecyclerView = root.findViewById(R.id.trimmerThumbsRecyclerView)
    val trimmerTimelineActionButtonsRecyclerView: RecyclerView =
        root.findViewById(R.id.trimmerTimelineActionButtonsRecyclerView)
    val trimmerWaitDialog: WaitDialogView = root.findViewById(R.id.trimmerWaitDialog)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): TrimmerBinding {
            // Inflating with attach set to false still applies the parent's layout params but
            // returns the inflated view rather than the parent, which bind needs. The view is then
            // added by hand only when asked; with a null parent the add is skipped.
            val view = inflater.inflate(R.layout.fragment_video_trimmer, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        // The cast is the only check on the root's type.
        fun bind(view: View): TrimmerBinding = TrimmerBinding(view as FrameLayout)
    }
}
