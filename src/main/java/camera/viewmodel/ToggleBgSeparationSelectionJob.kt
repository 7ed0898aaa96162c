/*
 * Toggles a gallery item's selection for background separation, where videos must first pass
 * validation and other resources are toggled directly.
 */
package camera.viewmodel

import app.media.gallery.ValidationResult
import app.ui.Event
import camera.model.InvalidVideoError
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource
import com.fenriro.sdk.core.media.gallery.Video

internal suspend fun toggleBgSeparationSelectionJob(resource: SimpleGalleryResource, viewModel: CameraViewModel) {
    // Videos must pass validation before they can be selected
    if (resource is Video && viewModel.videoValidator.validate(resource.sourceUri) != ValidationResult.VALID_FILE) {
        // A video whose validation result is anything but a valid file posts an error event and
        // leaves the selection unchanged.
        viewModel.errorLive.value = Event(InvalidVideoError())
        return
    }

    viewModel.checkableThumbsHolder.toggleSelection(resource)
}
