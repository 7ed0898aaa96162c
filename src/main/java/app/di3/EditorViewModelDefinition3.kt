package app.di3

import android.content.Context
import app.alert.AlertShower
import app.editor.AspectRatioProvider
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.editor2.EffectRemoteSource
import app.mask.video.RendererFactory
import app.media.gallery.DurationFormatter
import app.media2.Vibrating
import app.media2.VideoAspectRatioProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import objecteditor.ObjectEditorActions
import objecteditor.ObjectEditorConfig
import fennenor.editor.FenneNorEditorViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import video2.PlayerPool
import video2.ScaleMode

/**
 * Object Effect Editor ViewModel.
 */
private object EditorViewModelDefinition3 : (Scope, ParametersHolder) -> FenneNorEditorViewModel {
    /**
     * Every dependency is resolved from the given scope on each call. params is never read.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): FenneNorEditorViewModel {
        val context = scope.get<Context>()
        val playerPool = scope.get<PlayerPool>()
        val rendererFactory = scope.get<RendererFactory>()
        val effectsStore = scope.get<EffectsStore>()
        val editorConfig = scope.get<EditorConfig>()
        val editorApi = scope.get<EditorApi>()
        val objectEditorConfig = scope.get<ObjectEditorConfig>()
        val effectRemoteSource = scope.get<EffectRemoteSource>()
        val mediaSizeResolver = scope.get<MediaSizeResolver>()
        val vibrating = scope.get<Vibrating>()
        // Named lookup: this binding is separate from any unqualified DurationFormatter, and Koin
        // throws if the name has no definition.
        val durationFormatter = scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        val videoEditorActionProvider = scope.get<ObjectEditorActions>()
        val alertShower = scope.get<AlertShower>()
        val resolutionProvider = scope.get<ResolutionProvider>()
        // ScaleMode is resolved only under this qualifier. Dropping the name changes which
        // definition is used.
        val scaleMode = scope.get<ScaleMode>(named("editorVideoScaleType"))
        val videoAspectRatioProvider = scope.get<VideoAspectRatioProvider>()
        val aspectRatioProvider = scope.get<AspectRatioProvider>()
        val thumbCollectorRegistry = scope.get<ThumbCollectorRegistry>()

        // The parameter names do not match the argument types. editorConfig takes the
        // EffectsStore, info takes the MediaSizeResolver, player takes the EditorApi, and
        // editorConfig2 takes the EditorConfig. Keep this mapping if arguments are renamed or
        // reordered.
        return FenneNorEditorViewModel(
            context = context,
            playerPool = playerPool,
            rendererFactory = rendererFactory,
            editorConfig = effectsStore,
            info = mediaSizeResolver,
            vibrating = vibrating,
            durationFormatter = durationFormatter,
            player = editorApi,
            resolutionProvider = resolutionProvider,
            videoAspectRatioProvider = videoAspectRatioProvider,
            aspectRatioProvider = aspectRatioProvider,
            scaleMode = scaleMode,
            editorConfig2 = editorConfig,
            videoEditorActionProvider = videoEditorActionProvider,
            objectEditorConfig = objectEditorConfig,
            effectRemoteSource = effectRemoteSource,
            alertShower = alertShower,
            thumbCollectorRegistry = thumbCollectorRegistry
        )
    }
}
