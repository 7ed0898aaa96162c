/*
 * Drives a record button overlay from recording events and user actions. Each event or action
 * plays an animation on the button and, for some of them, runs a stored callback when that
 * animation finishes. createView builds the view once and reuses it. Until it has run, every event
 * and action is dropped, because the view reference is still null. Each callback starts as a no-op
 * and is replaced through its setter.
 */
package app.progress

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import app.R
import app.android.resolveAttrResId
import app.record.view.RecordButtonView
import camera.RecordingController
import camera.RecordingController.RecordAction
import camera.RecordingController.RecordingEvent

class OverlayController : RecordingController {

    private var onStart: () -> Unit = {}
    private var onEnd: () -> Unit = {}
    private var onToggle: (Boolean) -> Unit = {}

    private var overlayView: RecordButtonView? = null

    override fun handleEvent(event: RecordingEvent) {
        when (event) {
            RecordingEvent.Ready -> overlayView?.onDetach()
            // Both Paused and Started end by running the block passed to setOnStop.
            RecordingEvent.Paused -> overlayView?.playStopAnimation { onStart() }
            RecordingEvent.Started -> overlayView?.playPauseAnimation { onStart() }
            RecordingEvent.Stopped -> overlayView?.resetIcon()
            RecordingEvent.Resumed -> overlayView?.playStartAnimation { }
        }
    }

    override fun dispatch(action: RecordAction) {
        when (action) {
            is RecordAction.StartRecord -> {
                // A start with zero or negative available duration is ignored, so no animation
                // plays and the setOnCancel block does not run.
                if (action.availableDurationMs <= 0) return
                overlayView?.playStartAnimation { onEnd() }
            }

            is RecordAction.Cancel -> {
                // The Boolean result of the animation is forwarded to the setOnRecordingChange
                // block.
                overlayView?.playAnimationWithResult { onToggle(it) }
            }

            is RecordAction.Stop -> {
                overlayView?.onDetach()
            }
        }
    }

    override fun setOnStop(block: () -> Unit) {
        onStart = block
    }

    override fun setOnCancel(block: () -> Unit) {
        onEnd = block
    }

    override fun setOnRecordingChange(block: (Boolean) -> Unit) {
        onToggle = block
    }

    override fun release() {

    }

    override fun createView(context: Context): RecordButtonView {
        return overlayView ?: createOverlayView(context)
    }

    /**
     * Themes the button with the style that the record button attribute resolves to in the
     * context's theme.
     */
    private fun createOverlayView(context: Context): RecordButtonView {
        return RecordButtonView(
            ContextThemeWrapper(
                context,
                context.resolveAttrResId(R.attr.bnb_btn_record)
            )
        ).apply {
            overlayView = this
        }
    }
}
