package editor

import androidx.lifecycle.viewModelScope
import com.fenriro.sdk.core.effects.Effect2

suspend fun downloadEffectCoroutine(viewModel: EditorViewModel, arEffect: Effect2) {
    // Passes the view model's scope; the effect is identified only by title.
    viewModel.arEffectHandler.downloadEffect(arEffect.title, viewModel.viewModelScope)
}
