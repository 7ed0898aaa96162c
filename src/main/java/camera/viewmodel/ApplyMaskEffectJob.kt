/*
 * Hands the chosen AR effect object to the view model's effect handler unchanged.
 */
package camera.viewmodel

import com.fenriro.sdk.alvevo.data.source.model.ArEffect

internal fun applyMaskEffectJob(viewModel: CameraViewModel, effect: ArEffect) {
    viewModel.arEffectHandler.applyArEffect(effect)
}
