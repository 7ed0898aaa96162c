/*
 * Cancels the mask effect by clearing the effect handler's effect state.
 */
package camera.viewmodel

internal fun cancelMaskJob(viewModel: CameraViewModel) {
    viewModel.arEffectHandler.clearEffectState()
}
