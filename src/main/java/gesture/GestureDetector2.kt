package gesture

import android.view.MotionEvent

/**
 * Counterpart of [android.view.GestureDetector]
 *
 * To track the multiple finger gestures
 */
class GestureDetector2(private val callback: GestureListener, private val config: ActionConfig) {
    private val scaleDetector: LongPressDetector =
        LongPressDetector(object : LongPressDetector.Listener {
            override fun onScale(scale: Float) {
                // Each detector callback sets moved before forwarding; the begin check after
                // dispatch relies on it.
                moved = true
                callback.onScale(scale)
            }

            override fun onMoveEnd() {
                callback.onMoveEnd()
            }

            override fun onMoveBegin() {
                callback.onMoveBegin()
            }
        })

    private val dragDetector: DragDetector = DragDetector(object : DragDetector.DragListener {
        override fun onDrag(distanceX: Float, distanceY: Float, rawX: Float, rawY: Float) {
            moved = true
            callback.onDrag(distanceX, distanceY, rawX, rawY)
        }
    })

    private val rotationDetector: Codec = Codec(object : Codec.Listener {
        override fun onRotate(degrees: Float) {
            moved = true
            callback.onRotate(degrees)
        }

        override fun onRotateBegin() {
            callback.onRotateBegin()
        }

        override fun onRotateEnd() {
            callback.onRotateEnd()
        }
    })

    private val tapDetector: TapDetector = TapDetector(object : TapDetector.TapListener {
        override fun onTap() {
            callback.onTap()
        }
    })

    /**
     * Flag to indicate if a scale, rotation or drag was reported
     */
    private var moved = false
    /**
     * Flag indicating if [GestureListener.onScaleBegin] is called
     *
     * There is possibility that two fingers tapped the screen but never move
     */
    private var gestureStarted = false

    /**
     * Feeds the enabled detectors in a fixed order: rotation, scale, tap, drag. A disabled one
     * gets no events, so its multiTouch flag stays unchanged.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {

        if (config.rotationEnabled) {
            rotationDetector.onTouchEvent(ev)
        }
        if (config.scaleEnabled) {
            scaleDetector.onTouchEvent(ev)
        }
        // TapDetector never sets multiTouch, so a tap alone never begins or ends a gesture.
        if (config.clickEnabled) {
            tapDetector.onTouchEvent(ev)
        }
        if (config.moveEnabled) {
            dragDetector.onTouchEvent(ev)
        }

        // End the gesture when no detector is tracking one
        if (!rotationDetector.multiTouch && !scaleDetector.multiTouch &&
            !tapDetector.multiTouch && !dragDetector.multiTouch
        ) {
            // End fires only after begin did; moved is cleared so the next gesture has to move
            // again.
            if (gestureStarted) {
                moved = false
                gestureStarted = false
                callback.onScaleEnd()
            }
        } else {
            // moved can be set during this same call, so begin can fire on the first event that
            // moves.
            if (!gestureStarted && moved) {
                gestureStarted = true

                callback.onScaleBegin()
            }
        }

        // Always true, even when every detector is disabled.
        return true
    }

    /**
     * Everything is enabled by default.
     */
    data class ActionConfig(
        val scaleEnabled: Boolean = true,
        val moveEnabled: Boolean = true,
        val rotationEnabled: Boolean = true,
        val clickEnabled: Boolean = true
    )

    interface GestureListener {
        /**
         * This is called when the distance between two fingers is changed
         *
         * @param scale  scale
         */
        fun onScale(scale: Float)

        /**
         * This is called when rotation detected
         *
         * @param degrees rotation in degrees
         */
        fun onRotate(degrees: Float)

        /**
         * Called when a finger is moved
         *
         * @param distanceX distance between the current finger x position and the original x
         * @param distanceY distance between the current finger y position and the original y
         * @param rawX      current x position of the finger
         * @param rawY      current y position of the finger
         */
        fun onDrag(distanceX: Float, distanceY: Float, rawX: Float, rawY: Float)

        /**
         * Called when a tracked gesture starts moving
         */
        fun onScaleBegin()

        /**
         * Called when no detector tracks a gesture any more
         */
        fun onScaleEnd()

        /**
         * This is called when rotation begin
         */
        fun onRotateBegin()

        /**
         * This is called when rotation end
         */
        fun onRotateEnd()

        /**
         * Called when move begins
         */
        fun onMoveBegin()

        /**
         * Called when move ends
         */
        fun onMoveEnd()

        /**
         * After a finger tapped the screen, finger up without moving
         */
        fun onTap()
    }
}
