/*
 * Wraps one VideoTimelineView, expected as child 0. Once initContent runs, it lays a small white
 * duration label with a black shadow over the bottom start corner.
 */
package timeline

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Holds the [VideoTimelineView] of one range with its duration label over it
 */
class VideoTimelineContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var timeLabel: TextView? = null

    /**
     * Adds the duration label above the thumbnail strip, which must already be added
     */
    fun initContent() {
        // A second call returns here, so only one label is ever added.
        if (timeLabel != null) return
        // Four dp in pixels, truncated: at a density of 2.0 this is 8.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        timeLabel = TextView(context).apply {
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
            setPadding(padding, padding, padding, padding)
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            setShadowLayer(2f, 0f, 0f, Color.BLACK)
        }
        // Added after the strip, so it is drawn above it; if this ran first, the label would be
        // child 0 and getVideoTimelineView would throw IllegalArgumentException.
        addView(timeLabel)
    }

    fun getVideoTimelineView(): VideoTimelineView =
        requireNotNull(getChildAt(0) as? VideoTimelineView) { "No VideoTimelineView in the container" }

    fun getTimeLabelText(): TextView? = timeLabel
}
