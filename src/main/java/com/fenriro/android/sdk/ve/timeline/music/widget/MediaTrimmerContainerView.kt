/*
 * Wraps a MediaTrimmerView, a sound wave view and a floating position label, all inflated from one
 * layout. The trimmer reports to a private listener here, which moves the label over the pointer
 * being dragged and then forwards each callback to the listener given to
 * setOnTrimmerChangeListener. Releasing a pointer hides the label. The other setters pass data
 * straight to the child views, which are looked up once through an id cache. Range ratios are
 * applied only after layout, and isReady becomes true at that point.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Range
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.core.view.isGone
import androidx.core.view.marginStart
import app.extensions.layoutInflater
import app.media2.AudioSamples
import app.music.editor2.MusicTrimmerData
import timeline.LayoutIds
import timeline.ViewIds

/**
 * Container view for MediaTrimmerView. Needs as a wrapper for MediaTrimmerView since it has additional logic.
 */
internal class MediaTrimmerContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Child views by id. Only successful lookups are stored, so an id that is not found is
     * searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    private var ready = false
    /**
     * Outside listener. While it is null, callbacks still update the label but go nowhere else.
     */
    private var trimmerListener: MediaTrimmerView.TrimmerChangeListener? = null
    private val trimmerChangeListener = object : MediaTrimmerView.TrimmerChangeListener {
        override fun onRangeChanged(contentRange: Range<Float>, fromUser: Boolean) {
            // The label only moves while a pointer is being dragged (see updatePositionLabel).
            updatePositionLabel(contentRange)
            trimmerListener?.onRangeChanged(contentRange, fromUser)
        }

        override fun onRightPointerDown() {
            trimmerListener?.onRightPointerDown()
        }

        // Releasing either pointer hides the label; setTrimmerPositionText shows it again when
        // given non-null text.
        override fun onLeftPointerUp() {
            (findViewCached<TextView>(ViewIds.audioTrimmerPositionTextView)).isGone = true
            trimmerListener?.onLeftPointerUp()
        }

        override fun onLeftPointerDown() {
            trimmerListener?.onLeftPointerDown()
        }

        override fun onRightPointerUp() {
            (findViewCached<TextView>(ViewIds.audioTrimmerPositionTextView)).isGone = true
            trimmerListener?.onRightPointerUp()
        }
    }

    init {
        context.layoutInflater.inflate(LayoutIds.mediaTrimmerContainer, this)
        (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).onTrimmerChangeListener =
            trimmerChangeListener
    }

    val isReady: Boolean
        get() = ready

    /**
     * Falls back to 0, the trimmer's MODE_NONE value, when the child is not found.
     */
    val mode: Int
        get() = findViewCached<MediaTrimmerView?>(ViewIds.mediaTrimmerView)?.mode ?: 0

    val playerPositionProgress: Float
        get() = (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).playerPositionProgress

    val rangePositionsProgress: Range<Float>
        get() = (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).rangePositionsProgress

    /**
     * Finds a child view by id and caches it once it is found.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View?> findViewCached(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }

    /**
     * Centers the label over the dragged pointer. The range is in percent, so x is that percent of
     * the content width plus the trimmer's start margin and inner content offset. For example, 50%
     * of 800 px with margin 16 and offset 24 gives 440, and a 60 px wide label then gets x = 410.
     * In cursor drag or with no drag, nothing moves.
     */
    private fun updatePositionLabel(range: Range<Float>) {
        val trimPointerPosition: Float? =
            when ((findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).mode) {
                MediaTrimmerView.MODE_LEFT_POINTER_DRAG -> range.lower
                MediaTrimmerView.MODE_RIGHT_POINTER_DRAG -> range.upper
                else -> null
            }

        trimPointerPosition?.let { position ->
            val xPos = position / 100 * (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).contentAreaWidth +
                    (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).marginStart +
                    (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).contentAreaStart

            (findViewCached<TextView>(ViewIds.audioTrimmerPositionTextView)).apply {
                x = xPos - width / 2
            }
        }
    }

    fun setTrimmerData(trimmerData: MusicTrimmerData) {
        (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).setTrimmerData(trimmerData)
    }

    /**
     * Both values are applied once this view has been laid out, and ready turns true only then.
     * The trimmer also defers each value until its own layout.
     */
    fun setRangeRatios(minRangeRatio: Float, progressRange: Range<Float>) {
        doOnLayout {
            (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).apply {
                setMinRangeRatio(minRangeRatio)
                setTrimPositionsRatio(progressRange)
            }
            ready = true
        }
    }

    /**
     * Shows the whole clip: the window covers the full duration, starting at 0 ms.
     */
    fun setWaveformData(audioSamples: AudioSamples, duration: Long) {
        (findViewCached<SoundWaveView>(ViewIds.soundWaveView))
            .setWaveData(
                audioSamples,
                totalDurationMs = duration,
                windowDurationMs = duration,
                windowStartMs = 0L
            )
    }

    fun setOnTrimmerChangeListener(listener: MediaTrimmerView.TrimmerChangeListener) {
        trimmerListener = listener
    }

    fun setOnTrimmerCursorChangeListener(listener: MediaTrimmerView.CursorChangeListener) {
        (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).onTrimmerCursorChangeListener = listener
    }

    /**
     * Takes a ratio from 0 to 1. The trimmer ignores it while any drag is in progress.
     */
    fun setPlayerPositionRatio(playerPosition: Float) {
        findViewCached<MediaTrimmerView?>(ViewIds.mediaTrimmerView)?.setPlayerPosition(
            playerPosition
        )
    }

    fun setTrimPointersVisible(value: Boolean) {
        (findViewCached<MediaTrimmerView>(ViewIds.mediaTrimmerView)).trimPointersVisible = value
    }

    fun setTrimmerPositionCoordinates(y: Float) {
        (findViewCached<TextView>(ViewIds.audioTrimmerPositionTextView)).y = y
    }

    /**
     * Null text hides the label. Any string, even an empty one, shows it.
     */
    fun setTrimmerPositionText(text: String?) {
        (findViewCached<TextView>(ViewIds.audioTrimmerPositionTextView)).apply {
            this.text = text
            isGone = text == null
        }
    }
}
