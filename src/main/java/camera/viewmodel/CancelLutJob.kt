/*
 * Cancels the LUT effect by clearing the handler's current effect.
 */
package camera.viewmodel

internal fun cancelLutJob(viewModel: CameraViewModel) {
    viewModel.arEffectHandler.clearEffect()
}
