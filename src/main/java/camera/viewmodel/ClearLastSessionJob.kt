/*
 * Ends the last session by resetting shared progress, clearing the stored session data, then
 * posting a one-shot done event.
 */
package camera.viewmodel

import app.ui.Event
import camera.ProgressTracker

internal fun clearLastSessionJob(viewModel: CameraViewModel) {
    ProgressTracker.reset()
    viewModel.cameraSessionHelper.clearAll()
    viewModel.doneLive.value = Event(Unit)
}
