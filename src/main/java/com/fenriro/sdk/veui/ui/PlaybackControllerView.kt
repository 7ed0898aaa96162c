/*
 * Inflates a row of cancel, play and done buttons and forwards their throttled clicks to an
 * optional Callback. The three button ids go to applyChainStyle in cancel, play, done order, with
 * the parent at both ends. The spread mode comes from the spreadMode XML attribute and defaults to
 * SPREAD. The host assigns callback after construction; each listener calls through it
 * null-safely, so clicks before then do nothing. The public setters toggle the play button's
 * activated state and hide buttons without removing them from the layout.
 */
package com.fenriro.sdk.veui.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isInvisible
import app.effects.SpreadMode
import app.ui.util.applyChainStyle
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import resources.EditorIds
import resources.LayoutIds
import resources.Styleable

class PlaybackControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    interface Callback {
        fun onPlayClick()
        fun onDoneClick()
        fun cancel()
    }

    var callback: Callback? = null

    init {
        context.layoutInflater.inflate(LayoutIds.playbackControllerView, this)

        // The attributes are read after inflation because findViewById needs the inflated buttons;
        // the typed array is recycled once the spread mode has been read.
        val styleable = context.obtainStyledAttributes(attrs, Styleable.PlaybackControllerView)
        val spreadMode =
            SpreadMode.fromId(styleable.getInt(Styleable.PlaybackControllerView_spreadMode, SpreadMode.SPREAD.id))
        applyChainStyle(
            spreadMode,
            ConstraintSet.PARENT_ID,
            ConstraintSet.PARENT_ID,
            intArrayOf(findViewById<AppCompatImageView>(EditorIds.playbackControllerCancelButton).id,
            findViewById<AppCompatImageView>(EditorIds.playbackControllerPlayButton).id,
            findViewById<TextView>(EditorIds.playbackControllerDoneButton).id)
        )
        styleable.recycle()

        // Play starts deactivated; only setPlayButtonActivated changes this later.
        findViewById<AppCompatImageView>(EditorIds.playbackControllerPlayButton).isActivated = false

        initClickListeners()
    }

    private fun initClickListeners() {
        findViewById<AppCompatImageView>(EditorIds.playbackControllerPlayButton).setThrottledClickListener {
            callback?.onPlayClick()
        }
        findViewById<AppCompatImageView>(EditorIds.playbackControllerCancelButton).setThrottledClickListener {
            callback?.cancel()
        }
        findViewById<TextView>(EditorIds.playbackControllerDoneButton).setThrottledClickListener {
            callback?.onDoneClick()
        }
    }

    fun setPlayButtonActivated(activated: Boolean) {
        findViewById<AppCompatImageView>(EditorIds.playbackControllerPlayButton).isActivated = activated
    }

    /**
     * isInvisible keeps the hidden buttons' space, so the chained play button does not move when
     * cancel and done disappear.
     */
    fun setCancelDoneVisible(visible: Boolean) {
        findViewById<AppCompatImageView>(EditorIds.playbackControllerCancelButton).isInvisible = !visible
        findViewById<TextView>(EditorIds.playbackControllerDoneButton).isInvisible = !visible
    }

    fun setPlayButtonVisible(visible: Boolean) {
        findViewById<AppCompatImageView>(EditorIds.playbackControllerPlayButton).isInvisible = !visible
    }
}
