/*
 * A FrameLayout that inflates its own layout and acts as a record button. While isRecording is
 * true, a throttled click asks Callback to stop. Otherwise it asks Callback to start, either at
 * once or, when a PlaybackController was set, only after that controller's animation ends. During
 * the animation the icon is hidden, the timer view is shown and the button is disabled.
 * animatorListener restores the views on end or cancel, and the owner reports the real state back
 * through updateRecordingState.
 */
package com.fenriro.android.sdk.ve.timeline.music.widget

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import timeline.Drawables
import timeline.LayoutIds
import timeline.StyleableAttrs
import timeline.ViewIds
import app.ui.AnimationListener
import app.extensions.layoutInflater
import app.extensions.setThrottledClickListener
import app.media.gallery.PlaybackController

/**
 * When clicked, requests the recording start or stop through [Callback].
 * If a timer animation provider is set, its animation runs before the start is requested.
 */
class VoiceRecordingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
): FrameLayout(context, attrs, defStyleAttr) {

    /**
     * onRecordingFinished is what the click path calls to start recording, both after the timer
     * ends and when there is no timer.
     */
    interface Callback {
        /**
         * Called when the button is clicked while recording
         */
        fun onRecordingStopRequested()

        /**
         * Called when the recording should start: after the timer animation ends or right away without a timer
         */
        fun onRecordingFinished()
    }

    /**
     * Cache of the views looked up by id.
     */
    internal val viewCache = mutableMapOf<Int, View>()

    /**
     * When null, clicks still change the views but nobody is notified.
     */
    var callback: Callback? = null

    /**
     * A click never flips this; the owner must call updateRecordingState so the next click stops
     * instead of starts.
     */
    var isRecording: Boolean = false

    private val idleIcon: Int
    private val recordingIcon: Int
    private val idleBackground: Int
    private val recordingBackground: Int
    private val layoutHeight: Int
    private val layoutWidth: Int

    /**
     * Both are set together by setTimerAnimationProvider; timerView is the provider's own view,
     * added as a child.
     */
    private var timerAnimationProvider: PlaybackController? = null
    private var timerView: View? = null

    private val animatorListener = object : AnimationListener {
        // Cancel only restores the views; it does not ask Callback to start.
        override fun onAnimationCancel(animation: Animator) {
            resetViews()
        }

        override fun onAnimationRepeat(animation: Animator) = Unit

        // On end, recording is requested first, then the button is re-enabled and the icon
        // restored.
        override fun onAnimationEnd(animation: Animator) {
            callback?.onRecordingFinished()
            resetViews()
        }

        override fun onAnimationStart(animation: Animator) {
            findViewCached<AppCompatImageView>(ViewIds.voiceRecordingIcon).visibility = View.INVISIBLE
        }
    }

    init {
        // Inflated before the icon lookups below, since findViewCached needs the icon view to
        // exist.
        context.layoutInflater.inflate(LayoutIds.vet_view_recording_button, this)

        val typedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.VoiceRecordingButton_Styleable)
        idleIcon = typedArray.getResourceId(StyleableAttrs.VoiceRecordingButton_Styleable_idleIcon, Drawables.defaultVoiceRecording)
        idleBackground = typedArray.getResourceId(StyleableAttrs.VoiceRecordingButton_Styleable_idleBackground, Drawables.defaultVoiceRecording)
        recordingIcon = typedArray.getResourceId(StyleableAttrs.VoiceRecordingButton_Styleable_recordingIcon, Drawables.defaultVoiceRecordingActive)
        recordingBackground = typedArray.getResourceId(StyleableAttrs.VoiceRecordingButton_Styleable_recordingBackground, Drawables.defaultVoiceRecording)
        layoutWidth = typedArray.getDimensionPixelSize(StyleableAttrs.VoiceRecordingButton_Styleable_layout_width, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutHeight = typedArray.getDimensionPixelSize(StyleableAttrs.VoiceRecordingButton_Styleable_layout_height, ViewGroup.LayoutParams.WRAP_CONTENT)
        typedArray.recycle()

        // Starts with the idle look, matching isRecording being false.
        setBackgroundResource(idleBackground)
        findViewCached<AppCompatImageView>(ViewIds.voiceRecordingIcon).setImageResource(idleIcon)

        val layoutParams = ViewGroup.LayoutParams(layoutWidth, layoutHeight)
        setupClickListener()
    }

    /**
     * Returns the view with the given [id], looking it up once and keeping it in [viewCache].
     */
    internal fun <T : View> findViewCached(@IdRes id: Int): T {
        // After the first successful lookup, later calls for the same id skip findViewById.
        @Suppress("UNCHECKED_CAST")
        return (viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }) as T
    }

    /**
     * Shared end state for both end and cancel: the button is enabled, the timer hidden and the
     * icon shown.
     */
    private fun resetViews() {
        isEnabled = true
        timerView?.visibility = View.INVISIBLE
        findViewCached<AppCompatImageView>(ViewIds.voiceRecordingIcon).visibility = View.VISIBLE
    }

    private fun setupClickListener() {
        setThrottledClickListener {
            when {
                isRecording -> {
                    callback?.onRecordingStopRequested()
                }
                timerAnimationProvider == null -> {
                    // no timer to show, start right away
                    callback?.onRecordingFinished()
                }
                else -> {
                    // Disabling stops further clicks until resetViews re-enables the button.
                    isEnabled = false
                    findViewCached<AppCompatImageView>(ViewIds.voiceRecordingIcon).visibility = View.INVISIBLE
                    timerView?.visibility = View.VISIBLE
                    // The start request comes later, from animatorListener.onAnimationEnd.
                    timerAnimationProvider?.play()
                }
            }
        }
    }

    fun cancelTimerAnimation() {
        timerAnimationProvider?.cancel()
    }

    fun stopTimerAnimation() {
        timerAnimationProvider?.cancel()
    }

    /**
     * Only swaps the background and icon; it does not touch the timer or the enabled state.
     */
    fun updateRecordingState(recording: Boolean) {
        isRecording = recording
        val colorRes = if (recording) recordingBackground else idleBackground
        setBackgroundResource(colorRes)
        val drawableRes = if (recording) recordingIcon else idleIcon
        findViewCached<AppCompatImageView>(ViewIds.voiceRecordingIcon).setImageResource(drawableRes)
    }

    fun setTimerAnimationProvider(provider: PlaybackController?) {
        // A null provider sets timerView to null, so later clicks start recording at once.
        timerAnimationProvider = provider
        timerView = timerAnimationProvider?.createView(context)
        timerAnimationProvider?.setListener(animatorListener)
        timerView?.let {
            addView(it)
        }
    }
}
