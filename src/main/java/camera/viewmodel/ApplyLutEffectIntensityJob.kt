/*
 * Forwards a new effect intensity value straight to the view model's effect handler.
 */
package camera.viewmodel

internal fun applyLutEffectIntensityJob(viewModel: CameraViewModel, intensity: Float) {
    viewModel.arEffectHandler.setIntensity(intensity)
}
