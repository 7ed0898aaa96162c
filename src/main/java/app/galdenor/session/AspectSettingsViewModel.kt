/*
 * Loads a session file's aspect settings, trimmer transition names and entry-point screen into an
 * AspectSettingsState, and writes new settings back to that file. Construction runs onExecute once
 * so the flows reflect the file immediately, and calling it again reloads all three. Whenever the
 * file holds no aspect, the provider's default stands in.
 */
package app.galdenor.session

import app.aspect.AspectSettingsProvider
import app.editor.EditorScreen
import app.editor.isDrafts
import app.editor2.SessionJsonSerializer
import app.media.gallery.CacheFileProvider
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import session.SessionTask

class AspectSettingsViewModel(
    sessionParamsProvider: CacheFileProvider,
    private val aspectsProvider: AspectSettingsProvider,
) : SessionTask<AspectSettingsState>(sessionParamsProvider) {

    val state = AspectSettingsState(aspectsProvider.provide().default)

    /**
     * Must stay below the state declaration, because initializers run in order and onExecute
     * writes into state.
     */
    init {
        onExecute()
    }

    override fun onExecute() {
        val serialized = SessionJsonSerializer.getAspect(sessionFile)
        state.aspectSettingsFlow.value = serialized ?: aspectsProvider.provide().default
        updateAspectNames()
        state.enabledFlow.value = computeEnabled()
    }

    private fun computeEnabled(): Boolean {
        val entryPoint = SessionJsonSerializer.getEntryPoint(sessionFile)
        val screen = EditorScreen.fromString(entryPoint)
        return screen.isDrafts
    }

    private fun updateAspectNames() {
        val trimmer = SessionJsonSerializer.getTrimmer(sessionFile)
        state.aspectNamesFlow.value = trimmer?.transitions ?: emptyList()
    }

    fun setAspectSettings(settings: AspectSettings?) {
        SessionJsonSerializer.setAspect(sessionFile, settings)
        // Reads back after writing so the flow shows what the file now holds, or the default when
        // it holds none.
        val aspect = SessionJsonSerializer.getAspect(sessionFile)
        state.aspectSettingsFlow.value = aspect ?: aspectsProvider.provide().default
    }
}
