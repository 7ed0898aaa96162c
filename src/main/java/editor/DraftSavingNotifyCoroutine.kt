package editor

import kotlinx.coroutines.delay

/**
 * Waits 300 ms, then returns the editor to the playing state.
 */
suspend fun draftSavingNotifyCoroutine(viewModel: EditorViewModel) {
    delay(300)
    viewModel.appliedEffectsState.value = EditorViewModel.EditorState.PlayingState
}
