/*
 * Assembles the object effect editor's view model, FenneNorEditorViewModel, from Koin. It resolves
 * eighteen dependencies from the scope into locals, then passes each one to the constructor under
 * a parameter name that often differs from its type. Any change must keep that mapping aligned.
 * Two lookups use named qualifiers, and two distinct AspectRatioProvider types are resolved, one
 * of them under an import alias.
 */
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
import app.media2.AspectRatioProvider as VideoAspectRatioProvider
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
internal object EditorViewModelDefinition3 : (Scope, ParametersHolder) -> FenneNorEditorViewModel {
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
        // The lookup matches only a formatter registered under exactly this qualifier string, so
        // renaming either side breaks resolution.
        val durationFormatter = scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        val videoEditorActionProvider = scope.get<ObjectEditorActions>()
        val alertShower = scope.get<AlertShower>()
        val resolutionProvider = scope.get<ResolutionProvider>()
        // Like the formatter above, the scale mode is found only under this exact qualifier name.
        val scaleMode = scope.get<ScaleMode>(named("editorVideoScaleType"))
        // This is the aliased app.media2 provider, which goes to aspectRatioProvider; the
        // app.editor provider on the next line goes to thumbAspectProvider instead.
        val videoAspectRatioProvider = scope.get<VideoAspectRatioProvider>()
        val aspectRatioProvider = scope.get<AspectRatioProvider>()
        val thumbCollectorRegistry = scope.get<ThumbCollectorRegistry>()

        // All lookups above run before construction, so a missing definition fails before any view
        // model exists. Here videoEditorActionProvider becomes actionsProvider, effectRemoteSource
        // becomes stickerLoader and editorApi becomes sessionHelper.
        return FenneNorEditorViewModel(
            context = context,
            videoPlayerProvider = playerPool,
            maskRenderFactory = rendererFactory,
            effectsRepository = effectsStore,
            mediaSizeResolver = mediaSizeResolver,
            vibrationManager = vibrating,
            timelineDurationFormatter = durationFormatter,
            sessionHelper = editorApi,
            mediaResolutionProvider = resolutionProvider,
            aspectRatioProvider = videoAspectRatioProvider,
            thumbAspectProvider = aspectRatioProvider,
            playerScaleType = scaleMode,
            editorConfig = editorConfig,
            actionsProvider = videoEditorActionProvider,
            objectEditorConfig = objectEditorConfig,
            stickerLoader = effectRemoteSource,
            confirmationDialogProvider = alertShower,
            thumbCollectorsCache = thumbCollectorRegistry
        )
    }
}
