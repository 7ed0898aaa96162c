package gesture

import android.view.MotionEvent

/**
 * Base class that tracks the life cycle of touch gestures
 */
abstract class TouchTracker {

    companion object {
        /**
         * Fixed 5 in event coordinates (pixels), not scaled by display density.
         */
        private val touchSlop = 5

        @JvmStatic
        protected fun getDefaultTouchSlop(): Int {
            return touchSlop
        }
    }

    /**
     * Identifies if a gesture is in progress, for example when two or more pointers touch the screen
     */
    var multiTouch: Boolean = false
        protected set
    /**
     * True after the first pointer goes down, until another pointer joins
     */
    protected var pointerSwapped = false
    protected var activePointerId = MotionEvent.INVALID_POINTER_ID
    protected var secondaryPointerId = MotionEvent.INVALID_POINTER_ID

    private fun onDown(ev: MotionEvent) {
        activePointerId = ev.getPointerId(0)
        pointerSwapped = true
    }

    /**
     * Second pointer joins: it becomes secondary, and if the active pointer is missing or is the
     * new one, the first other pointer becomes active.
     */
    private fun onSecondaryPointerDown(ev: MotionEvent) {
        val active = ev.findPointerIndex(activePointerId)
        val secondary = ev.actionIndex

        secondaryPointerId = ev.getPointerId(ev.actionIndex)
        if (active < 0 || active == secondary) {
            activePointerId = ev.getPointerId(findNextPointerIndex(ev, activePointerId, -1))
        }
        pointerSwapped = false
        multiTouch = true
    }

    private fun onExtraPointerDown(ev: MotionEvent) {
        // Saved first because reset() clears both ids.
        val oldActive = activePointerId
        val oldSecondary = secondaryPointerId
        reset()
        // Keeps the old active pointer only while pointerSwapped is set; otherwise the old
        // secondary becomes active.
        activePointerId = if (pointerSwapped) oldActive else oldSecondary

        secondaryPointerId = ev.getPointerId(ev.actionIndex)
        pointerSwapped = false

        if (ev.findPointerIndex(activePointerId) < 0 ||
            activePointerId == secondaryPointerId
        ) {
            activePointerId = ev.getPointerId(findNextPointerIndex(ev, secondaryPointerId, -1))
        }
        multiTouch = true
    }

    /**
     * Returns the index of a pointer that is neither at [removedPointerIndex] nor the one of [otherActiveId],
     * or -1 if there is none
     */
    protected fun findNextPointerIndex(ev: MotionEvent, otherActiveId: Int, removedPointerIndex: Int): Int {
        val count = ev.pointerCount
        val active = ev.findPointerIndex(otherActiveId)
        // With three pointers, active at index 0 and removedPointerIndex 1, this returns 2.
        for (i in 0 until count) {
            if (i != removedPointerIndex && i != active) {
                return i
            }
        }
        return -1
    }

    /**
     * MOVE and POINTER_UP are not tracked here, so multiTouch stays set until UP or CANCEL.
     */
    open fun onTouchEvent(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(ev)
            MotionEvent.ACTION_POINTER_DOWN -> if (multiTouch) {
                onExtraPointerDown(ev)
            } else {
                onSecondaryPointerDown(ev)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                reset()
            }
        }
    }

    protected open fun reset() {
        multiTouch = false
        activePointerId = MotionEvent.INVALID_POINTER_ID
        secondaryPointerId = MotionEvent.INVALID_POINTER_ID
    }
}
