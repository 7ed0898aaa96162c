/*
 * Builds effect-player input for a gallery background and applies it only if that background is
 * still the selected one when building finishes.
 */
package camera.viewmodel

import app.media2.BackgroundEffectHandler
import app.media2.MediaParams
import com.fenriro.sdk.core.media.gallery.SimpleGalleryResource

internal suspend fun applySelectedBackgroundJob(viewModel: CameraViewModel, resource: SimpleGalleryResource) {
    val arEffectAction = viewModel.arEffectActionLive.value

    // Only a background handler can build this input, so with any other or no active action the
    // call does nothing.
    if (arEffectAction != null && arEffectAction is BackgroundEffectHandler) {
        val list = arEffectAction.doOnCreate(MediaParams.MediaFile(resource))
        // Check that user still expects this particular background
        if (viewModel.selectedGallery == resource) {
            viewModel.arEffectHandler.invokeEffectPlayerMethod(list)
        }
    }
}
