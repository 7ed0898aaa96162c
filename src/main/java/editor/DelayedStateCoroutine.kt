/*
 * Waits 100 milliseconds, then sets the view model's editor state to ExportingState.
 */
package editor

import kotlinx.coroutines.delay

class DelayedStateCoroutine(
    private val viewModel: EditorViewModel
) {

    suspend fun run() {
        delay(100)
        viewModel._state.value = EditorViewModel.EditorState.ExportingState
    }
}
