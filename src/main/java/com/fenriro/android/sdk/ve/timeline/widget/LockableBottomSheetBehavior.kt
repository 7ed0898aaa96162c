/*
 * Blocks every drag of a bottom sheet until a flag is enabled. Each input override checks
 * interactionEnabled first and either delegates to BottomSheetBehavior or declines the event.
 * Touches are not intercepted or handled, nested scrolls are not started, and flings are not
 * consumed. Only these input callbacks are gated, so calls such as setState still move the sheet.
 */
package com.fenriro.android.sdk.ve.timeline.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Bottom sheet behavior that ignores touch and nested scroll events unless interaction is enabled.
 */
class LockableBottomSheetBehavior<V : View> : BottomSheetBehavior<V> {

    /**
     * Starts false, so a new behavior, including one inflated from XML, stays locked until
     * enabled.
     */
    private var interactionEnabled = false

    /**
     * Enables or disables touch and nested scroll handling for the sheet.
     */
    fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
    }

    constructor() : super()

    /**
     * CoordinatorLayout needs this signature when the behavior is named in layout XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onStartNestedScroll(
            coordinatorLayout: CoordinatorLayout,
            child: V,
            directTargetChild: View,
            target: View,
            axes: Int,
            type: Int
    ): Boolean {
        if (interactionEnabled) {
            return super.onStartNestedScroll(
                    coordinatorLayout,
                    child,
                    directTargetChild,
                    target,
                    axes,
                    type
            )
        }
        // Declining here tells CoordinatorLayout this behavior takes no part in the nested scroll.
        return false
    }

    override fun onStopNestedScroll(
            coordinatorLayout: CoordinatorLayout,
            child: V,
            target: View,
            type: Int
    ) {
        // The stop is passed on only while interaction is enabled.
        if (interactionEnabled) {
            super.onStopNestedScroll(
                    coordinatorLayout,
                    child,
                    target,
                    type
            )
        }
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        // Returning false leaves the touch stream to the sheet's children instead of starting a
        // drag.
        return if (interactionEnabled) {
            super.onInterceptTouchEvent(parent, child, event)
        } else {
            false
        }
    }

    override fun onTouchEvent(
            parent: CoordinatorLayout,
            child: V,
            event: MotionEvent
    ): Boolean {
        // Here false means the behavior does not consume the event.
        return if (interactionEnabled) {
            super.onTouchEvent(parent, child, event)
        } else {
            false
        }
    }

    override fun onNestedPreFling(
            coordinatorLayout: CoordinatorLayout,
            child: V,
            target: View,
            velocityX: Float,
            velocityY: Float
    ): Boolean {
        // Reporting false lets the scrolling target keep the whole fling.
        return if (interactionEnabled) {
            super.onNestedPreFling(
                    coordinatorLayout,
                    child,
                    target,
                    velocityX,
                    velocityY
            )
        } else {
            false
        }
    }

    override fun onNestedPreScroll(
            coordinatorLayout: CoordinatorLayout,
            child: V,
            target: View,
            dx: Int,
            dy: Int,
            consumed: IntArray,
            type: Int
    ) {
        // When disabled, nothing is added to consumed, so the target keeps the full delta: for dy
        // = 40, consumed[1] gets no share from this sheet and the target scrolls all 40.
        if (interactionEnabled) {
            super.onNestedPreScroll(
                    coordinatorLayout,
                    child,
                    target,
                    dx,
                    dy,
                    consumed,
                    type
            )
        }
    }
}
