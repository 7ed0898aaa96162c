/*
 * Passes the chosen effect name, as text, to the view model's effect handler.
 */
package camera.viewmodel

internal fun applyLutEffectJob(viewModel: CameraViewModel, effectName: String) {
    viewModel.arEffectHandler.applyEffectText(effectName)
}
