/*
 * Passes the file manager's file and a RestoredEffectsProvider to SessionJsonSerializer.setData,
 * then runs block on the main dispatcher.
 */
package editor

import app.render.AppDispatchers
import kotlinx.coroutines.withContext
import app.editor2.SessionJsonSerializer

class SerializeEffectsCoroutine(
    private val viewModel: EditorViewModel,
    private val block: () -> Unit
) {

    suspend fun run() {
        val file = viewModel.fileManager().file
        SessionJsonSerializer.setData(file, RestoredEffectsProvider(viewModel))
        withContext(AppDispatchers.getMainDispatcher()) {
            block()
        }
    }
}
