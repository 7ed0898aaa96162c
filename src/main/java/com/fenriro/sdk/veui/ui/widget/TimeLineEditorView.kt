/*
 * Hosts the editor timeline, which stacks a seek bar thumb for playback, a thumbnail strip and a
 * strip of colored effect ranges. The seek bar works in pixels, because its max is the measured
 * width, while callers use the same time units as the duration; scale converts between the two.
 * Effect edits go through TimelineEffectsHistory, and each resulting list is handed to
 * TimelineEffectsView for drawing. Until setDuration has applied, scale is 0 and positions pass
 * through without conversion.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.updateLayoutParams
import app.editor.TimelineEffectsHistory
import app.editor.TimeLineEntryPosition
import app.extensions.layoutInflater
import app.ui.util.copyItems
import com.fenriro.sdk.ve.thumbs.ThumbCollectorThread
import resources.Dimens
import resources.DrawableRes
import resources.EditorIds
import resources.LayoutIds
import resources.Styleable
import java.util.Stack

private typealias OnSbChangeListener = SeekBar.OnSeekBarChangeListener

/**
 *  Timeline view with
 *  <br>
 *  1. Playback progress thumb drawn by [AppCompatSeekBar]
 *  <br>
 *  2. Video thumbnails strip
 *  <br>
 *  3. Colored stripes showing where the effect is applied
 */
class TimeLineEditorView @kotlin.jvm.JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attr, defStyle) {

    /**
     * Receives seek events and thumbnail parameter changes, and supplies the aspect ratio the
     * thumbnail strip uses.
     */
    interface ActionCallback {
        fun onSeek(pos: Int)
        fun onSeekStart()
        fun onSeekStop()
        fun onThumbsParamsChanged(params: ThumbnailsView.ThumbParams)
        fun getScaleFactor(): Float
    }

    /**
     * Optional; when it is null, seek events are dropped and the thumbnail strip falls back to a
     * 1.25 aspect ratio.
     */
    var actionCallback: ActionCallback? = null
    private val historyManager = TimelineEffectsHistory()
    /**
     * Timeline length in the caller's time units, which are also the units of progress; it stays 0
     * until setDuration has applied.
     */
    private var duration = 0
    private var progress = 0
    /**
     * Seek bar pixels per time unit, measuredWidth / duration, and 0 while the duration is unknown
     * or zero; a 1000 px view with a duration of 20000 gives 0.05.
     */
    private var scale = 0.0

    private val progressListener = object : OnSbChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progressPos: Int, fromUser: Boolean) {
            if (fromUser) {
                // Converts pixels back to time, so with scale 0.05 a drag to pixel 500 stores
                // 10000; without a scale the raw pixel value is stored.
                progress = if (scale != 0.0) {
                    (progressPos / scale).toInt()
                } else {
                    progressPos
                }
                // Seeks are reported only while the view and its ancestors are shown, so a hidden
                // timeline stays silent.
                if (isShown) {
                    actionCallback?.onSeek(progress)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            if (isShown) {
                actionCallback?.onSeekStart()
            }
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (isShown) {
                actionCallback?.onSeekStop()
            }
        }
    }

    init {
        context.layoutInflater.inflate(LayoutIds.viewTimelineEditor, this)
        clipChildren = false
        // Each attribute falls back to a resource or a fixed default when it is absent, and the
        // typed array is recycled once all values are read.
        context.obtainStyledAttributes(attr, Styleable.TimeLineEditorView).apply {
            val thumbResId = getResourceId(Styleable.TimeLineEditorView_thumbDrawable, DrawableRes.timelineThumb)
            val thumbColorId = getResourceId(Styleable.TimeLineEditorView_thumbColor, android.R.color.white)
            val thumbnailsHeight =
                getDimensionPixelSize(
                    Styleable.TimeLineEditorView_thumbnailsHeight,
                    context.resources.getDimensionPixelSize(Dimens.timelineHeight)
                )
            findViewById<ThumbnailsView>(EditorIds.timelineThumbNailsView).updateLayoutParams { height = thumbnailsHeight }
            val effectsAlpha = getFloat(Styleable.TimeLineEditorView_effectsAlpha, 1f)
            findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).alpha = effectsAlpha
            val effectsHeight =
                getDimensionPixelSize(
                    Styleable.TimeLineEditorView_effectsHeight,
                    context.resources.getDimensionPixelSize(Dimens.timelineHeight)
                )
            findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).updateLayoutParams { height = effectsHeight }
            val cornerRadius = getDimension(Styleable.TimeLineEditorView_cornerRadius, 0f)
            findViewById<ThumbnailsView>(EditorIds.timelineThumbNailsView).setCornerRadius(cornerRadius)
            findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).cornerRadius = cornerRadius
            val thumbWidth = getDimensionPixelSize(
                Styleable.TimeLineEditorView_thumbWidth,
                context.resources.getDimensionPixelSize(Dimens.timelineThumbWidth)
            )
            val thumbHeight = getDimensionPixelSize(
                Styleable.TimeLineEditorView_thumbHeight,
                context.resources.getDimensionPixelSize(Dimens.timelineThumbHeight)
            )
            applyThumbStyle(thumbResId, thumbWidth, thumbHeight, thumbColorId)
            recycle()
        }
        findViewById<ThumbnailsView>(EditorIds.timelineThumbNailsView).actionCallback =
            object : ThumbnailsView.ThumbnailsListener {
                override fun onThumbParamsChanged(params: ThumbnailsView.ThumbParams) {
                    actionCallback?.onThumbsParamsChanged(params)
                }

                // The thumbnail strip reads this each time it needs it, so a callback attached
                // later takes effect.
                override val aspectRatio: Float
                    get() = actionCallback?.getScaleFactor() ?: 1.25f
            }
    }

    private fun applyThumbStyle(iconRes: Int, width: Int, height: Int, colorRes: Int) {
        findViewById<AppCompatSeekBar>(EditorIds.timelineSeekBar).apply {
            // The thumb drawable must be a GradientDrawable or this cast throws; it is resized and
            // tinted before it is installed.
            val thumb = ContextCompat.getDrawable(this@TimeLineEditorView.context, iconRes) as GradientDrawable
            thumb.setSize(width, height)
            thumb.color = ColorStateList.valueOf(ContextCompat.getColor(this@TimeLineEditorView.context, colorRes))
            setThumb(thumb)
            // The listener is attached only here, so seek events flow once init has called
            // applyThumbStyle.
            setOnSeekBarChangeListener(progressListener)
        }
        // An inset of half the thumb width on each side lets the thumb centre reach the strips'
        // edges at both ends; a 24 px thumb gives 12 px insets.
        applyHorizontalPadding(width / 2)
    }

    private fun applyHorizontalPadding(padding: Int) {
        // All three layers get the same horizontal inset, so a seek bar pixel lines up with the
        // same spot on the thumbnails and on the effects, and vertical padding is kept.
        listOf<View>(
            findViewById(EditorIds.timelineSeekBar),
            findViewById(EditorIds.timelineThumbNailsView),
            findViewById(EditorIds.timelineEffectsView)
        ).forEach {
            it.setPadding(
                padding, it.paddingTop,
                padding, it.paddingBottom
            )
        }
    }

    /**
     * Replacing the stack also displays its top list through peekEffects, so the effects strip
     * matches the restored history.
     */
    var effectsHistory: Stack<ArrayList<TimeLineEntryPosition>>
        get() = historyManager.effectsHistoryStack
        set(history) {
            historyManager.effectsHistoryStack = history
            findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList =
                historyManager.peekEffects()
        }

    /**
     * Displays whatever historyManager.undo returns in place of the current list.
     */
    fun refreshEffects() {
        findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList =
            historyManager.undo()
    }

    /**
     * The position is passed as a fraction of the timeline, so progress 10000 of duration 20000
     * gives 0.5; the list that startEffect returns replaces the displayed one.
     */
    fun insertEffect(effectId: Int) {
        val currentProgress = progress.toFloat() / duration
        val effects = findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList.copyItems()
        val newEffects = historyManager.startEffect(currentProgress, effectId, effects)
        findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList = newEffects
    }

    fun saveHistory() {
        historyManager.pushHistory(findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList)
    }

    /**
     * Uses the progress argument rather than the stored field, turned into a timeline fraction the
     * same way insertEffect does it.
     */
    fun cutEffects(progress: Int) {
        val currentProgress = progress.toFloat() / duration
        findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList =
            historyManager.updateCurrentEffect(currentProgress, findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList)
    }

    fun setDuration(duration: Int) {
        // measuredWidth holds only after a layout, so if none has completed or one is pending, the
        // work waits for the next layout change.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            findViewById<AppCompatSeekBar>(EditorIds.timelineSeekBar).max = measuredWidth
            this.duration = duration
            scale =
                if (this.duration == 0) 0.0 else measuredWidth.toDouble() / this.duration
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // The listener removes itself, so the deferred update runs once.
                    view.removeOnLayoutChangeListener(this)
                    findViewById<AppCompatSeekBar>(EditorIds.timelineSeekBar).max = measuredWidth
                    this@TimeLineEditorView.duration = duration
                    scale =
                        if (this@TimeLineEditorView.duration == 0) 0.0 else measuredWidth.toDouble() / this@TimeLineEditorView.duration
                }
            })
        }
    }

    /**
     * Stores the time, then maps it to pixels: 4000 at scale 0.05 sets the seek bar to 200, and
     * with scale 0 the bar moves to 0.
     */
    fun setProgressPosition(positionMs: Int) {
        progress = positionMs
        val sbProgress = (positionMs * scale).toInt()
        findViewById<AppCompatSeekBar>(EditorIds.timelineSeekBar).progress = sbProgress
    }

    fun setThumbs(thumbs: List<Bitmap>) {
        findViewById<ThumbnailsView>(EditorIds.timelineThumbNailsView).setThumbs(thumbs)
    }

    internal fun setThumbsMeta(meta: ThumbCollectorThread.ResultVideoThumbsMeta) {
        findViewById<ThumbnailsView>(EditorIds.timelineThumbNailsView).setThumbsMeta(meta)
    }

    /**
     * Disabling the seek bar blocks user seeking, though setProgressPosition still moves it.
     */
    fun setTimelineClickable(active: Boolean) {
        findViewById<AppCompatSeekBar>(EditorIds.timelineSeekBar).isEnabled = active
    }
}
