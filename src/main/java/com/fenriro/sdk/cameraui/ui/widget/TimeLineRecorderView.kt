/*
 * Shows recorded clips as a horizontal row of DurationBarView bars, with a thin spacer view
 * between each pair, scaled so the full row width equals TimeLineMode.maxDurationMs. A mode must
 * be set with setTimeLineMode before entries are added, because msPerPixel and addEntry both read
 * the lateinit timeLineMode. Every bar after the first gets a spacer in front of it, and the
 * spacer's width (entryWidth) is taken from the previous bar so the row keeps its total width;
 * trimEntries gives that width back. Methods that need measured sizes run at once when layout is
 * current, and otherwise wait on a one-shot layout listener.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.core.view.ViewCompat
import g3.R
import app.extensions.layoutInflater
import app.gallery.ui.DurationBarView

internal class TimeLineRecorderView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attr, defStyle) {

    private val backgroundColor: Int
    private val separatorColor: Int
    private val entryColor: Int
    private val highlightColor: Int
    private val separatorWidth: Int
    private val cornerRadius: Int
    /**
     * Scale kept between calls to rescaleEntries; each call replaces it with a ratio computed from
     * its previous value.
     */
    private var zoomFactor = 1.0

    /**
     * Last bar child, skipping any trailing spacer; null when the row holds no bar.
     */
    private val lastEntry: DurationBarView?
        get() = children.filterIsInstance<DurationBarView>().lastOrNull()
    /**
     * Computes measuredWidth divided by maxDurationMs, which is pixels per millisecond: a 1000 px
     * view with a 60000 ms mode gives about 0.0167. Reading it before a mode is set throws,
     * because timeLineMode is lateinit.
     */
    private val msPerPixel get() = measuredWidth.toDouble() / timeLineMode.maxDurationMs

    private val clipPath = Path()
    private lateinit var timeLineMode: TimeLineMode

    /**
     * Pixel width of every spacer, set in setTimeLineMode; addSpacer subtracts the same amount
     * from the bar before the spacer, and trimEntries adds it back.
     */
    private var entryWidth = 0

    init {
        orientation = HORIZONTAL

        // Styled values are read once with the given defaults, and the TypedArray is recycled
        // after the last read.
        val attributes = context.obtainStyledAttributes(attr, R.styleable.TimeLineRecorderView)
        backgroundColor = attributes.getColor(R.styleable.TimeLineRecorderView_tl_bg_color, 0)
        separatorColor =
            attributes.getColor(R.styleable.TimeLineRecorderView_tl_stroke_color, Color.BLACK)
        entryColor = attributes.getColor(R.styleable.TimeLineRecorderView_tl_bar_color, 0)
        highlightColor = attributes.getColor(R.styleable.TimeLineRecorderView_tl_highlight_color, 0)
        separatorWidth =
            attributes.getDimensionPixelSize(R.styleable.TimeLineRecorderView_tl_spacer_width, 0)
        cornerRadius =
            attributes.getDimensionPixelSize(R.styleable.TimeLineRecorderView_tl_corner_radius, 0)
        setBackgroundColor(backgroundColor)
        clipToOutline = true
        attributes.recycle()
    }

    /**
     * Inserts a new child element with a duration of [durationMs].
     * If the time left up to [TimeLineMode.maxDurationMs] after adding would be less than
     * [minRemainingMs], the entry takes all the remaining time instead.
     */
    fun addEntry(durationMs: Long, minRemainingMs: Long) {
        // Acts only once a layout has finished, since the bar scale depends on measuredWidth;
        // otherwise the same work waits for the next layout pass.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Remaining time up to the maximum; when it is negative, because entries already
            // exceed the maximum, nothing is added.
            val diff = timeLineMode.maxDurationMs - totalDurationMs
            if (diff >= 0) {
                if (hasEntry()) {
                    addSpacer()
                }
                val barView = createEntry()
                addView(barView)
                // Example: max 60000 and total 50000 give diff 10000. A durationMs of 8000 with
                // minRemainingMs 3000 would leave 2000, which is under 3000, so the bar gets all
                // 10000. A durationMs of 5000 would leave 5000 and keeps 5000.
                val span = if (diff - durationMs < minRemainingMs) diff else durationMs
                barView.setDuration(span)
            }
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first so the listener runs only for the next layout.
                    v.removeOnLayoutChangeListener(this)
                    val diff = timeLineMode.maxDurationMs - totalDurationMs
                    if (diff >= 0) {
                        if (hasEntry()) {
                            addSpacer()
                        }
                        val barView = createEntry()
                        addView(barView)
                        // Same rule as the immediate branch, with the comparison written the other
                        // way round.
                        val span = if (diff - durationMs >= minRemainingMs) durationMs else diff
                        barView.setDuration(span)
                    }
                }
            })
        }
    }

    fun setLastEntryDuration(durationMs: Long) {
        lastEntry?.seekForward(durationMs)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilt on each size change so the rounded clip used in draw matches the current bounds.
        clipPath.reset()
        clipPath.addRoundRect(
            RectF(
                0f,
                0f,
                width.toFloat(),
                height.toFloat()
            ), cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW
        )
    }

    override fun draw(canvas: Canvas) {
        canvas.clipPath(clipPath)
        super.draw(canvas)
    }

    fun clear() {
        removeAllViews()
    }

    fun setRecordingProgress(durationMs: Long) {
        lastEntry?.setRecordingProgress(durationMs)
    }

    fun setTimeLineMode(newMode: TimeLineMode) {
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            // Existing bars are rescaled before the new mode is assigned, so rescaleEntries works
            // from the state left by the old mode. With no earlier mode or no children, no rescale
            // happens.
            if (::timeLineMode.isInitialized && childCount > 0) {
                rescaleEntries()
            }
            this.timeLineMode = newMode
            // Pixels per second under the new mode. If the separator is wider than one second of
            // track, the spacer becomes half of that: at 16.7 px per second a 20 px separator
            // becomes 16 / 2 = 8 px, while an 8 px separator stays 8.
            val entryWidthInMs = msPerPixel * 1000
            entryWidth =
                if (separatorWidth > entryWidthInMs) entryWidthInMs.toInt() / 2 else separatorWidth
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    if (::timeLineMode.isInitialized && childCount > 0) {
                        rescaleEntries()
                    }
                    this@TimeLineRecorderView.timeLineMode = newMode
                    val entryWidthInMs = msPerPixel * 1000
                    entryWidth =
                        if (separatorWidth > entryWidthInMs) entryWidthInMs.toInt() / 2 else separatorWidth
                }
            })
        }
    }

    /**
     * Removes the last [View] and separator from the current layout
     */
    fun trimEntries() {
        // Children run bar, spacer, bar, so the last two are normally the newest bar and the
        // spacer before it. With fewer than two children, everything is cleared instead.
        val toRemove = children.toList().takeLast(2)
        if (toRemove.size < 2) {
            clear()
        } else {
            toRemove.forEach { removeView(it) }
        }
        // Gives the bar that is now last the width that addSpacer took from it when the removed
        // spacer was added.
        updateLastEntry { it.width += entryWidth }
    }

    fun highlightLastEntry() {
        lastEntry?.setColor(highlightColor)
    }

    fun resetLastEntryColor() {
        lastEntry?.setColor(entryColor)
    }

    fun addRecordingEntry(durationMs: Long) {
        // Non-positive durations add nothing. Unlike addEntry, this neither waits for layout nor
        // checks the maximum.
        if (durationMs > 0) {
            if (hasEntry()) {
                addSpacer()
            }
            val barView = createEntry()
            addView(barView)
            barView.prepareRecording(durationMs)
        }
    }

    fun finishEntry(correctedDurationMs: Long) {
        (children.lastOrNull() as? DurationBarView)?.finishRecording(correctedDurationMs)
    }

    /**
     * Calculates the total duration of all elements in milliseconds.
     */
    private val totalDurationMs: Long
        get() = children.filterIsInstance<DurationBarView>().sumOf { it.durationMs }

    /**
     * Determines if this ViewGroup has any children of type [DurationBarView]
     */
    private fun hasEntry() = children.any { it is DurationBarView }

    /**
     * Sums measured pixel widths, not durations, so the result reflects the current on-screen
     * scale.
     */
    private fun getTotalEntryWidth() =
        children.filterIsInstance<DurationBarView>().sumOf { it.measuredWidth }

    /**
     * Animates the width of all entries to the new scale [newMsPerPixel].
     */
    private fun applyMsPerPixel(newMsPerPixel: Double) {
        children.filterIsInstance<DurationBarView>().forEach { barView ->
            barView.startWidthAnimation(newMsPerPixel)
        }
    }

    /**
     * Transforms the width of all views to fit the component's width.
     */
    private fun rescaleEntries() {
        // The actual occupied width of all view elements
        val totalEntryWidth = getTotalEntryWidth()
        // Expected width that all views must occupy with this zoom level in pixels
        val expectedWidth = ((measuredWidth / 2) * zoomFactor)

        // Example: width 1000, zoomFactor 1.0 and 400 px of bars give expectedWidth 500 and a new
        // zoomFactor of 0.8. That value is then passed to the width animation of every bar. Note
        // that measuredWidth / 2 is integer division.
        zoomFactor = totalEntryWidth / expectedWidth
        applyMsPerPixel(zoomFactor)
    }

    /**
     * Adds a separator element to the end of the view.
     */
    private fun addSpacer() {
        context.layoutInflater.inflate(R.layout.l_vh_timeline_spacer, this, false).apply {
            // The spacer is entryWidth wide, and the previous bar is narrowed by the same amount,
            // so the row's total width stays the same.
            layoutParams = LayoutParams(entryWidth, LayoutParams.MATCH_PARENT).apply { gravity = Gravity.CENTER }
            updateLastEntry { it.width -= entryWidth }
            setBackgroundColor(separatorColor)
            addView(this)
        }
    }

    /**
     * Edits the last bar's LinearLayout params in place and assigns them back, which makes the bar
     * request a new layout with the changed width.
     */
    private fun updateLastEntry(block: (LayoutParams) -> Unit) {
        lastEntry?.run {
            (layoutParams as LayoutParams).apply {
                block(this)
                layoutParams = this
            }
        }
    }

    /**
     * Creates a new entry.
     */
    private fun createEntry(): DurationBarView = DurationBarView(context).apply {
        // Starts at zero width and takes the view's current msPerPixel. Later setTimeLineMode
        // calls do not set this field on existing bars; only rescaleEntries animates them.
        layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT)
        msPerPixel = this@TimeLineRecorderView.msPerPixel
        setColor(entryColor)
        cornerRadius = this@TimeLineRecorderView.cornerRadius
    }

    /**
     * Holds only the length of time that the full row width represents.
     */
    data class TimeLineMode(val maxDurationMs: Long)
}
