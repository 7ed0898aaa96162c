/*
 * Rebuilds the editor from serialized effect params. It clears the session, effects and preview,
 * then restores color, video volume and type-4 volume params, then timed visual effects, object
 * effects and music. Object effects are built one by one in CreationTimeComparator order, with
 * text bitmaps created on the IO dispatcher, and any that yield null are dropped. Timed and object
 * effects are merged, drawables of type 3 or 1 are preloaded, and all are added to the session.
 * Last, it posts a ControlsState describing the restored content, cancels restoreJob() and sets
 * the state.
 */
package editor

import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import app.render.AppDispatchers
import app.ui.Event
import kotlinx.coroutines.withContext
import app.editor2.SessionJsonSerializer
import effect.timed.VisualTimedEffect

internal class RestoreEffectsCoroutine(
    private val viewModel: EditorViewModel,
    private val params: SessionJsonSerializer.SerializedEditorEffects
) {

    suspend fun run() {
        // Clean state
        viewModel.editorSession().reset()
        viewModel.clearEffects()
        viewModel.clearPreview()

        // Restore color
        params.color?.let { serializableColorParams ->
            viewModel._applyColor.postValue(Event(serializableColorParams.name))
        }

        // Restore volume
        viewModel.restoreVideoVolume(params.videoVolume)

        // Restore all effects
        val visualEffectsParams = params.visualEffects

        // Effects of type 4 are handed over separately from the timed effects
        val volumeParams = visualEffectsParams
            .filter { it.type == 4 }

        viewModel.volumeController().restore(volumeParams)

        // Subtracting the set removes every param equal to a type-4 one; params for which
        // createTimedEffect returns null are skipped.
        val timedEffectsParams = (visualEffectsParams - volumeParams.toSet())
            .mapNotNull {
                viewModel.createTimedEffect(it)
            }

        // Effects are created and appended in this sorted order, so objectsEffects keeps it.
        val fenneNorParams = params.objectEffects.sortedWith(CreationTimeComparator())
        val objectsEffects = ArrayList<VisualTimedEffect>()
        for (fenneNorParam in fenneNorParams) {
            // Text waits for its bitmap on the IO dispatcher before createBitmapEffect runs; blur
            // yields null when renderBitmap returns null.
            val result = when (fenneNorParam) {
                is SerializableFenneNorParams.Text -> viewModel.createBitmapEffect(
                    fenneNorParam.uuid,
                    withContext(AppDispatchers.getIoDispatcher()) {
                        viewModel.createBitmap(fenneNorParam)
                    },
                    fenneNorParam.appearanceParams,
                    fenneNorParam.coordinatesParams,
                    fenneNorParam.startOnTimelineMs,
                    fenneNorParam.effectDurationMs,
                    fenneNorParam.timelineIndex,
                    fenneNorParam.creationTimestampMs
                )
                is SerializableFenneNorParams.Sticker  -> viewModel.createUriEffect(
                    fenneNorParam.uuid,
                    fenneNorParam.uri,
                    fenneNorParam.coordinatesParams,
                    fenneNorParam.title,
                    fenneNorParam.startOnTimelineMs,
                    fenneNorParam.effectDurationMs,
                    fenneNorParam.timelineIndex,
                    fenneNorParam.creationTimestampMs,
                    fenneNorParam.hiRes,
                    fenneNorParam.hiResUrl
                )
                is SerializableFenneNorParams.Blur -> viewModel.renderBitmap(
                    fenneNorParam
                )?.let { bitmap ->
                    viewModel.createRenderedEffect(
                        fenneNorParam,
                        bitmap
                    )
                }
            }
            // Null results are dropped, so one failed object effect doesn't stop the restore.
            if (result != null) {
                objectsEffects.add(result)
            }
        }

        // Restore music
        viewModel.editorSession().addMusicEffects(viewModel.createMusicEffects(params.musicEffects))

        // Restore timed
        val timedEffects = timedEffectsParams + objectsEffects

        // Only drawables of type 3 or 1 are preloaded, and nothing is preloaded when
        // effectsPreloader() returns null.
        timedEffects
            .filter { it.drawable.type == 3 || it.drawable.type == 1 }
            .map { it.drawable }
            .forEach { viewModel.effectsPreloader()?.preload(it, it.type) }

        viewModel.editorSession().addTimedEffects(timedEffects)

        // Restore state
        viewModel._bestTransitionProcessed.set(false)
        if (!viewModel._bestTransitionProcessed.get()) {
            // The flags are read after effects are added, so they reflect the restored session;
            // visual effects also count when pendingEffects is not empty.
            val hasMusic = viewModel.editorSession().hasMusic()
            val hasTextEffects = viewModel.editorSession().hasTextEffects()
            val hasStickerEffects = viewModel.editorSession().hasStickerEffects()
            val hasVisualEffects = viewModel.pendingEffects.isNotEmpty() ||
                viewModel.editorSession().hasVisualEffects()
            val hasTransitions = viewModel.editorSession().hasTransitions()
            val hasSpeedEffects = viewModel.editorSession().hasSpeedEffects()
            val hasColorEffect = viewModel.hasColorEffect()
            val hasVoiceOver = viewModel.editorSession().hasVoiceOver()
            val hasMaskEffects = viewModel.editorSession().hasMaskEffects()
            // Arguments follow ControlsState's constructor order, which puts stickers before text
            // and voice-over before visual effects.
            viewModel._applySpecialTransition.postValue(
                EditorViewModel.ControlsState(
                    hasMusic,
                    hasStickerEffects,
                    hasTextEffects,
                    hasVoiceOver,
                    hasVisualEffects,
                    hasTransitions,
                    hasSpeedEffects,
                    hasColorEffect,
                    hasMaskEffects
                )
            )
        }
        // Runs after all restore work, so the job returned by restoreJob(), if any, is cancelled
        // only once the session is filled.
        viewModel.restoreJob()?.cancel()
        viewModel._state.value = EditorViewModel.EditorState.ErrorState
    }
}
