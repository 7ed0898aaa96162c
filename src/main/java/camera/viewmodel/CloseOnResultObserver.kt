/*
 * Reacts once to the camera-release event. It removes doneLive observers and clears the timeline,
 * then either ends the session and presses back, or refreshes outputs and stays.
 */
package camera.viewmodel

import androidx.lifecycle.Observer
import app.ui.Event

class CloseOnResultObserver<T>(
    private val fragment: CameraFragment,
    private val closeOnFinish: Boolean,
) : Observer<Event<out T>?> {

    override fun onChanged(event: Event<out T>?) {
        event?.getContentIfNotHandled()?.let {
            fragment.viewModel.doneLive.removeObservers(fragment.viewLifecycleOwner)
            fragment.viewModel.timeline.clear()
            if (closeOnFinish) {
                fragment.viewModel.clearSelectedTrack()
                fragment.viewModel.startVideoFlow()
                fragment.viewModel.finishCaptureSession()
                // This passes by the fragment's back callback, which closeCamera disabled.
                fragment.activity?.onBackPressed()
            } else {
                fragment.viewModel.refreshOutputs()
            }
        }
    }
}
