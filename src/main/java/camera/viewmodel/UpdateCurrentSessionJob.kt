/*
 * Publishes the session helper's current chunk as a one-shot capture result event.
 */
package camera.viewmodel

import app.ui.Event

internal fun updateCurrentSessionJob(viewModel: CameraViewModel) {
    viewModel.captureResultLive.value = Event(viewModel.cameraSessionHelper.getCurrentChunk())
}
