/*
 * Cancels the beauty effect through the handler's clear-if-unchanged call.
 */
package camera.viewmodel

internal fun cancelBeautyEffectJob(viewModel: CameraViewModel) {
    viewModel.arEffectHandler.clearIfUnchanged()
}
