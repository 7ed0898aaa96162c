package editor

import app.editor.ColorParams
import app.editor2.EffectParamsMapper
import app.editor2.SessionJsonSerializer

/**
 * Builds the snapshot that the serializer writes, reading the current viewmodel state on each
 * call.
 */
internal class RestoredEffectsProvider(
    private val viewModel: EditorViewModel
) : () -> SessionJsonSerializer.SerializedEditorEffects {

    override fun invoke(): SessionJsonSerializer.SerializedEditorEffects {
        val musicParams = EffectParamsMapper.toMusicParams(viewModel.editorSession().musicEffects())
        val visualEffects = viewModel.objectEffects().value
        // When the counts match, including both being null, current object effects are re-mapped.
        // Otherwise the previously restored params are kept unchanged, while a restore still lays them.
        val fenneNorParams = if (!viewModel.blurDialogPending.get() || viewModel.restoredEffects()?.objectEffects?.size == visualEffects?.size) {
            EffectParamsMapper.toObjectParamsList(visualEffects ?: emptySet(), viewModel.fileManager())
        } else {
            viewModel.restoredEffects()?.objectEffects ?: emptyList()
        }

        // The color comes from the repository's current effect. Volume, music and timed effects
        // come from the session.
        return SessionJsonSerializer.SerializedEditorEffects(
            ColorParams(
                name = viewModel.effectsRepository().currentEffect.name
            ),
            viewModel.editorSession().videoVolume(),
            musicParams,
            fenneNorParams,
            EffectParamsMapper
                .toTimedParamsFromEffects(viewModel.editorSession().timedEffects())
        )
    }
}
