/*
 * Turns raw touch events into zoom, tap and double-tap calls on an optional callback. onTouchEvent
 * passes each non-null event to the scale handler, and to the tap handler only while the exposure
 * gesture flag is set. Each handler wraps a platform detector and reports through a lambda that
 * the init block points at cameraGestureCallback. Those lambdas read the callback when a gesture
 * fires, so it can be set or replaced at any time, and while it is null gestures are dropped.
 */
package com.fenriro.sdk.cameraui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.annotation.AttrRes
import camera.ProgressTracker

/**
 * Custom view receiving gesture events and forwarding corresponding values
 * to [CameraGestureCallback].
 */
class CameraGesturesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    var cameraGestureCallback: CameraGestureCallback? = null
    private val scaleHandler: ScaleGestureHandler = ScaleGestureHandler(context)
    private val tapHandler: TapGestureHandler = TapGestureHandler(context)
    /**
     * Defaults to true. When false, the tap detector gets no events, so taps and double taps are
     * never reported, while pinch zoom keeps working.
     */
    private var exposureGestureEnabled: Boolean = true

    /**
     * The wiring runs once. Each lambda looks up cameraGestureCallback when it runs rather than
     * capturing its value here.
     */
    init {
        scaleHandler.zoomListener = {
            cameraGestureCallback?.onZoom(it)
        }
        tapHandler.tapListener = { event, x, y ->
            cameraGestureCallback?.onTap(event, x, y)
        }
        tapHandler.doubleTapListener = {
            cameraGestureCallback?.onDoubleTap2()
        }
    }

    fun setExposureGestureEnabled(enabled: Boolean) {
        exposureGestureEnabled = enabled
    }

    interface CameraGestureCallback {
        /**
         * invoked when the view detects a single tap at the given coordinates
         */
        fun onTap(event: MotionEvent, x: Float, y: Float)

        /**
         * invoked when the view detects zoom related gesture
         */
        fun onZoom(value: Int)

        /**
         * invoked when the view detects a double tap
         */
        fun onDoubleTap2()
    }

    /**
     * Returning true for every non-null event claims the whole touch stream, so both detectors
     * receive the down, move and up events a gesture needs.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return if (event != null) {
            if (this.exposureGestureEnabled) tapHandler.onTouchEvent(event)
            scaleHandler.onTouchEvent(event)
            true
        } else {
            super.onTouchEvent(event)
        }
    }

    /**
     * Internal component of CameraGesturesView responsible for scale gesture recognizing
     * and handling.
     */
    internal class ScaleGestureHandler(context: Context) {
        var zoomListener: (Int) -> Unit = {}
        private val detector: ScaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The span is the distance between the pointers, so spreading the fingers gives a
                // positive delta: a span of 300 after 280 gives 20. The delta goes to
                // ProgressTracker.advance, whose lambda forwards each Int it yields to
                // zoomListener.
                val delta = detector.currentSpan - detector.previousSpan
                ProgressTracker.advance(delta) { zoomListener(it) }
                // Returning true marks the event as handled, so the detector takes the current
                // span as the base for the next delta.
                return true
            }
        })

        fun onTouchEvent(event: MotionEvent) {
            detector.onTouchEvent(event)
        }
    }

    /**
     * Internal component of CameraGesturesView responsible for tap and double tap gestures.
     */
    internal class TapGestureHandler(context: Context) {
        /**
         * No-op defaults let the detector callbacks run safely before the outer view assigns its
         * lambdas.
         */
        var tapListener: (MotionEvent, Float, Float) -> Unit = { _, _, _ -> }
        var doubleTapListener: () -> Unit = {}
        private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                doubleTapListener?.invoke()
                return true
            }

            // A single tap is confirmed only after the double-tap timeout passes with no second
            // tap. onTap therefore arrives late and never fires for a tap that forms part of a
            // double tap.
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                tapListener?.invoke(event, event.x, event.y)
                return true
            }
        })

        fun onTouchEvent(event: MotionEvent) {
            detector.onTouchEvent(event)
        }
    }
}
