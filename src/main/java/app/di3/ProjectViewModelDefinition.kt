package app.di3

import android.content.Context
import app.alert.AlertShower
import blur.editor.BlurEffectEditorViewModel
import blur.actions.BlurActionProvider
import app.editor.AspectRatioProvider
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.mask.video.RendererFactory
import app.media.gallery.DurationFormatter
import app.media2.Vibrating
import app.media2.VideoAspectRatioProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import objecteditor.ObjectEditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import video2.PlayerPool
import video2.ScaleMode

/**
 * Blur Effect Editor ViewModel.
 */
private object ProjectViewModelDefinition : (Scope, ParametersHolder) -> BlurEffectEditorViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): BlurEffectEditorViewModel {
        val context = scope.get<Context>()
        val playerPool = scope.get<PlayerPool>()
        val rendererFactory = scope.get<RendererFactory>()
        val effectsStore = scope.get<EffectsStore>()
        val info = scope.get<MediaSizeResolver>()
        val vibrating = scope.get<Vibrating>()
        // Named lookup. An unqualified get would bind a different DurationFormatter definition, or
        // throw if none exists.
        val durationFormatter = scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        val player = scope.get<EditorApi>()
        val resolutionProvider = scope.get<ResolutionProvider>()
        // ScaleMode comes only from the "editorVideoScaleType" qualifier. Dropping the name
        // changes the resolved definition.
        val scaleMode = scope.get<ScaleMode>(named("editorVideoScaleType"))
        val objectEditorConfig = scope.get<ObjectEditorConfig>()
        val alertShower = scope.get<AlertShower>()
        val blurActionProvider = scope.get<BlurActionProvider>()
        val videoAspectRatioProvider = scope.get<VideoAspectRatioProvider>()
        val aspectRatioProvider = scope.get<AspectRatioProvider>()
        val thumbCollectorRegistry = scope.get<ThumbCollectorRegistry>()

        // The parameter names do not follow the argument types. editorConfig receives the
        // EffectsStore, info the MediaSizeResolver, and player the EditorApi. Keep this mapping
        // when editing the argument list.
        return BlurEffectEditorViewModel(
            context = context,
            playerPool = playerPool,
            rendererFactory = rendererFactory,
            editorConfig = effectsStore,
            info = info,
            vibrating = vibrating,
            durationFormatter = durationFormatter,
            player = player,
            resolutionProvider = resolutionProvider,
            videoAspectRatioProvider = videoAspectRatioProvider,
            aspectRatioProvider = aspectRatioProvider,
            scaleMode = scaleMode,
            objectEditorConfig = objectEditorConfig,
            alertShower = alertShower,
            blurActionProvider = blurActionProvider,
            thumbCollectorRegistry = thumbCollectorRegistry
        )
    }
}
