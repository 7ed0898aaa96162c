/*
 * Asks the AR effect handler to download the effect by its title, within the view model's scope.
 */
package editor

import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.core.effects.Effect

suspend fun downloadEffectCoroutine(viewModel: EditorViewModel, arEffect: Effect) {
    viewModel.arEffectHandler.downloadEffect(arEffect.title, viewModel.viewModelScope)
}
