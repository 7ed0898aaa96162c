package editor

import androidx.lifecycle.viewModelScope
import app.editor2.SessionJsonSerializer
import app.render.AppDispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun restoreEffectsCoroutine(viewModel: EditorViewModel) {
    // Cancels any running session provider before the restore begins.
    viewModel.sessionProvider?.cancel()
    viewModel.effectHistoryMusic = viewModel.viewModelScope.launch {
        DelayedStateCoroutine(viewModel).run()
    }
    // Set while the data is applied, so playback start and LUT code stop posting applied-effects state.
    viewModel.blurDialogPending.set(true)
    try {
        val data = SessionJsonSerializer.getData(viewModel.sessionHelper.file)
        viewModel.applySerializedEffects(data)
        // The second restore stage runs on the main dispatcher.
        withContext(AppDispatchers.getMainDispatcher()) {
            RestoreEffectsCoroutine(viewModel, data).run()
        }
    } finally {
        viewModel.blurDialogPending.set(false)
    }
    // The screen's start posted no applied-effects state while the flag was held: playback starts again and posts it.
    viewModel.startPlayback(restored = true)
}
