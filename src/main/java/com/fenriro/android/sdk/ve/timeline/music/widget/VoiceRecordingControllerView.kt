/*
 * Hosts three buttons (close, reset and done) in a ConstraintLayout and forwards their taps to an
 * optional Callback. During construction it inflates the layout, reads a spread mode from XML
 * attributes (SPREAD when none is set) and chains the buttons between the parent edges in the
 * order cancel, reset, done. The visibility setters hide buttons with INVISIBLE, so a hidden
 * button still keeps its space in the chain.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import app.effects.SpreadMode
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import app.ui.util.applyChainStyle

import timeline.LayoutIds
import timeline.StyleableAttrs
import timeline.ViewIds

class VoiceRecordingControllerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(
        context,
        attrs,
        defStyleAttr
) {

    /**
     * A safe call drops taps while this is null; each listener reads the property at tap time, so
     * assigning it after construction works.
     */
    var callback: Callback? = null

    init {
        // Inflation must run before any findViewById below, or the buttons would not yet exist.
        context.layoutInflater.inflate(LayoutIds.voiceRecordingController, this)

        // This TypedArray is recycled at the end of init; with null attrs the default spread mode
        // is read.
        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.voiceRecordingControllerView)
        val spreadMode = SpreadMode.fromId(
                a.getInt(StyleableAttrs.voiceRecordingControllerViewSpreadMode, SpreadMode.SPREAD.id)
        )

        // Only the ids are kept, and reading id throws if the inflated layout lacks the view.
        val buttonCancel = findViewById<AppCompatImageView>(ViewIds.voiceRecordingControllerCloseButton).id
        val buttonDone = findViewById<AppCompatImageView>(ViewIds.voiceRecordingControllerDoneButton).id
        val buttonReset = findViewById<TextView>(ViewIds.voiceRecordingControllerResetButton).id
        // The array order sets the chain order, so reset sits between cancel and done.
        val chainIds = intArrayOf(
                buttonCancel,
                buttonReset,
                buttonDone
        )

        // Chain the buttons across the parent using the configured spread mode
        applyChainStyle(spreadMode, ConstraintSet.PARENT_ID, ConstraintSet.PARENT_ID, chainIds)

        a.recycle()

        setupButtons()
    }

    private fun setupButtons() {
        with(findViewById<AppCompatImageView>(ViewIds.voiceRecordingControllerCloseButton)) {
            setThrottledClickListener {
                callback?.cancel()
            }
        }

        with(findViewById<AppCompatImageView>(ViewIds.voiceRecordingControllerDoneButton)) {
            setThrottledClickListener {
                callback?.onDone()
            }
        }

        with(findViewById<TextView>(ViewIds.voiceRecordingControllerResetButton)) {
            setThrottledClickListener {
                callback?.reset()
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the done button's slot, so the other chained buttons do not
     * move.
     */
    fun setDoneButtonVisible(visible: Boolean) {
        findViewById<View>(ViewIds.voiceRecordingControllerDoneButton).visibility =
                if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setResetButtonVisible(visible: Boolean) {
        findViewById<View>(ViewIds.voiceRecordingControllerResetButton).visibility =
                if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * There is one method per button: cancel for close, onDone for done and reset for reset.
     */
    interface Callback {

        fun cancel()

        fun onDone()

        fun reset()
    }
}
