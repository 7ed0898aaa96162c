/*
 * Prepares effect data and starts preview playback. It posts the applied-effects summary unless
 * blurDialogPending is set, syncs effects when restored, sets the player's rotation from a start
 * position, mutes it and marks playback as playing.
 */
package editor

import app.effects.PlaybackState

suspend fun startPlaybackCoroutine(viewModel: EditorViewModel, restored: Boolean, fromRestore: Boolean) {
    viewModel.arEffectHandler.prepareData()
    // Restore holds this flag while applying saved data, then starts playback again once it
    // clears.
    if (!viewModel.blurDialogPending.get()) {
        viewModel.appliedEffectsLiveData.postValue(EditorViewModel.AppliedEffectsState(
            blurApplied = viewModel.editorConfig.isBlurApplied(),
            colorAdjustApplied =  viewModel.editorConfig.isColorAdjustApplied(),
            interactionEffectApplied =  viewModel.editorConfig.isInteractionEffectApplied(),
            maskApplied =  viewModel.editorConfig.isMaskApplied(),
            stickersApplied = viewModel.effectsSnapshot.isNotEmpty() || viewModel.editorConfig.hasStickers(),
            textApplied = viewModel.editorConfig.isTextApplied(),
            timeMachineApplied = viewModel.editorConfig.isTimeMachineApplied(),
            musicApplied = viewModel.hasMusicEffects(),
            screenEffectApplied =  viewModel.editorConfig.isScreenEffectApplied()
        ))
    }
    if (restored) {
        viewModel.syncEffects()
    }
    // A restore always uses 0; otherwise the stored start position is used, or 0 when it is null.
    val position = if (fromRestore) 0 else viewModel.startPosition.value ?: 0
    viewModel.playerController?.setRotation(position)
    viewModel.playerController?.setMuted(true)
    viewModel.playbackActionFlow.value = PlaybackState.PLAYING
}
