/*
 * Applies a LUT effect loaded from a file, then reports which effect kinds are active. The file
 * effect is built on the IO dispatcher and awaited, so the caller suspends until it exists. The
 * summary is skipped while blurDialogPending is set, which restore holds while it applies saved
 * data.
 */
package editor

import androidx.lifecycle.viewModelScope
import app.render.AppDispatchers
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import effect.timed.VisualTimedEffect
import kotlinx.coroutines.async
import video.effect.EffectRegistry

suspend fun putLutEffectCoroutine(viewModel: EditorViewModel, arEffect: ArEffect) {
    // Add LUT effect
    viewModel.viewModelScope.async(
        context = AppDispatchers.getIoDispatcher()
    ) {
        // The current surface size is passed as the screen size for the effect.
        EffectRegistry.createFileEffect(
            path = arEffect.uri,
            screenSize = viewModel.surfaceSize
        )
    }.await().apply {
        viewModel.editorConfig.setVisualEffect(VisualTimedEffect(this))
    }
    // postValue lets any thread post the summary; stickers count as applied if the snapshot has
    // entries or the config holds stickers.
    if (!viewModel.blurDialogPending.get()) viewModel.appliedEffectsLiveData.postValue(
        EditorViewModel.AppliedEffectsState(
            blurApplied = viewModel.editorConfig.isBlurApplied(),
            colorAdjustApplied =  viewModel.editorConfig.isColorAdjustApplied(),
            interactionEffectApplied =  viewModel.editorConfig.isInteractionEffectApplied(),
            maskApplied =  viewModel.editorConfig.isMaskApplied(),
            stickersApplied = viewModel.effectsSnapshot.isNotEmpty() || viewModel.editorConfig.hasStickers(),
            textApplied = viewModel.editorConfig.isTextApplied(),
            timeMachineApplied = viewModel.editorConfig.isTimeMachineApplied(),
            musicApplied = viewModel.hasMusicEffects(),
            screenEffectApplied =  viewModel.editorConfig.isScreenEffectApplied()
        )
    )
}
