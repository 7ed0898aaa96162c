/*
 * Assembles BlurEffectEditorViewModel from Koin. It resolves sixteen dependencies from the scope
 * into locals, then passes each to the constructor under a parameter name that often differs from
 * its type. Compared with the object editor's view model, it takes no EditorConfig or remote
 * sticker source, and its actions come from BlurActionProvider. Two lookups use named qualifiers.
 */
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
import app.media2.AspectRatioProvider as VideoAspectRatioProvider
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
internal object ProjectViewModelDefinition : (Scope, ParametersHolder) -> BlurEffectEditorViewModel {
    override fun invoke(scope: Scope, params: ParametersHolder): BlurEffectEditorViewModel {
        val context = scope.get<Context>()
        val playerPool = scope.get<PlayerPool>()
        val rendererFactory = scope.get<RendererFactory>()
        val effectsStore = scope.get<EffectsStore>()
        // info holds the MediaSizeResolver and is passed as mediaSizeResolver.
        val info = scope.get<MediaSizeResolver>()
        val vibrating = scope.get<Vibrating>()
        val durationFormatter = scope.get<DurationFormatter>(named("timelineDurationFormatter"))
        // player holds the EditorApi and is passed as sessionHelper.
        val player = scope.get<EditorApi>()
        val resolutionProvider = scope.get<ResolutionProvider>()
        // Resolved only under this exact qualifier, as is the formatter above.
        val scaleMode = scope.get<ScaleMode>(named("editorVideoScaleType"))
        val objectEditorConfig = scope.get<ObjectEditorConfig>()
        val alertShower = scope.get<AlertShower>()
        val blurActionProvider = scope.get<BlurActionProvider>()
        val videoAspectRatioProvider = scope.get<VideoAspectRatioProvider>()
        val aspectRatioProvider = scope.get<AspectRatioProvider>()
        val thumbCollectorRegistry = scope.get<ThumbCollectorRegistry>()

        // The aliased app.media2 provider goes to aspectRatioProvider and the app.editor one goes
        // to thumbAspectProvider; swapping them still compiles only if both parameters accept the
        // same type, so check the names.
        return BlurEffectEditorViewModel(
            context = context,
            videoPlayerProvider = playerPool,
            maskRenderFactory = rendererFactory,
            effectsRepository = effectsStore,
            mediaSizeResolver = info,
            vibrationManager = vibrating,
            timelineDurationFormatter = durationFormatter,
            sessionHelper = player,
            mediaResolutionProvider = resolutionProvider,
            aspectRatioProvider = videoAspectRatioProvider,
            thumbAspectProvider = aspectRatioProvider,
            playerScaleType = scaleMode,
            objectEditorConfig = objectEditorConfig,
            confirmationDialogProvider = alertShower,
            actionsProvider = blurActionProvider,
            thumbCollectorsCache = thumbCollectorRegistry
        )
    }
}
