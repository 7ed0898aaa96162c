/*
 * Reads and writes a session file's editor effects and music effects, mirroring them into an
 * EffectsState. Every write goes to the file first and is then read back into effectsFlow, so the
 * flow matches what the serializer stored. Construction runs onExecute once, which also sets the
 * enabled flag from the entry-point screen.
 */
package app.galdenor.session

import app.editor.EditorScreen
import app.editor.isDrafts
import app.editor2.SessionJsonSerializer
import app.editor2.SessionJsonSerializer.SerializedEditorEffects
import app.media.gallery.CacheFileProvider
import com.fenriro.sdk.veui.domain.SerializableMusicEffectParams
import java.io.File
import session.SessionTask

class MusicEffectsViewModel(
    sessionParamsProvider: CacheFileProvider,
) : SessionTask<EffectsState>(sessionParamsProvider) {

    val state = EffectsState()

    /**
     * Placed after state so it exists before onExecute writes to it.
     */
    init {
        onExecute()
    }

    private fun computeEnabled(): Boolean {
        val entryPoint = SessionJsonSerializer.getEntryPoint(sessionFile)
        val screen = EditorScreen.fromString(entryPoint)
        return screen.isDrafts
    }

    override fun onExecute() {
        state.effectsFlow.value = SessionJsonSerializer.getData(sessionFile)
        state.enabledFlow.value = computeEnabled()
    }

    /**
     * Writes the empty defaults, drops any loaded parent effects, then reloads both flows from the
     * file.
     */
    fun reset() {
        applyEffects(EffectsState.getDefaultEffects())
        state.parentEffects = null
        onExecute()
    }

    fun getMusicEffects(): List<SerializableMusicEffectParams> {
        return SessionJsonSerializer.getMusicEffects(sessionFile)
    }

    fun applyEffects(effects: SerializedEditorEffects) {
        SessionJsonSerializer.setData(sessionFile) { effects }
        state.effectsFlow.value = SessionJsonSerializer.getData(sessionFile)
    }

    fun setMusicEffects(musicEffects: Iterable<SerializableMusicEffectParams>) {
        SessionJsonSerializer.setMusicEffects(sessionFile, musicEffects)
        state.effectsFlow.value = SessionJsonSerializer.getData(sessionFile)
    }

    fun loadParentSessionParams(parentSessionParamsFile: File) {
        state.parentEffects = SessionJsonSerializer.getData(parentSessionParamsFile)
    }
}
