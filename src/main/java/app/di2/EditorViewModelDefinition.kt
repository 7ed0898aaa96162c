/*
 * Koin definition that assembles an EditorViewModel. It takes the Android context and fetches
 * every other dependency from the given scope, then passes them all positionally to the
 * constructor. Two dependencies are looked up by qualifier name: a ScaleMode under
 * "editorVideoScaleType" and a PopupFactory under "editorBackDialog". Every other lookup resolves
 * by type alone. The ParametersHolder is ignored, so callers cannot vary the result through
 * resolution parameters.
 */
package app.di2

import app.alert.AlertShower
import android.content.Context
import app.giphy.EditorConfigValue
import app.media2.AutoSaveMode
import app.render.HardwareClassProvider as DeviceInfoProvider
import app.editor2.ConfigHolder
import app.editor2.EditorApi
import app.editor2.EditorArEffectHandler
import app.editor2.EditorConfig
import app.editor2.EffectEditorLauncher
import app.editor2.EffectRemoteSource
import app.editor.AspectRatioProvider
import app.editor.ColorGenerator
import app.editor.EditorEffects
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.effects.ItemsProvider
import app.media.gallery.DraftManager
import app.mask.video.RendererFactory
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import editor.EditorViewModel
import app.galdenor.session.MusicEffectsViewModel
import app.ui.PopupFactory
import video2.PlayerPool
import video2.ScaleMode

object EditorViewModelDefinition : Function2<Scope, ParametersHolder, EditorViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EditorViewModel {
        // androidContext() only works if the Koin application was started with an Android context,
        // and otherwise throws.
        val context: Context = scope.androidContext()
        // Each unqualified get() resolves by the declared local type, so the type annotation on
        // each variable chooses the binding.
        val arEffectHandler: EditorArEffectHandler = scope.get()
        val editorApi: EditorApi = scope.get()
        val effectRemoteSource: EffectRemoteSource = scope.get()
        val editorConfig: EditorConfig = scope.get()
        val editorEffects: EditorEffects = scope.get()
        val editorConfigValue: EditorConfigValue = scope.get()
        val rendererFactory: RendererFactory = scope.get()
        val itemsProvider: ItemsProvider = scope.get()
        val mediaSizeResolver: MediaSizeResolver = scope.get()
        val playerPool: PlayerPool = scope.get()
        val effectEditorLauncher: EffectEditorLauncher = scope.get()
        val effectsStore: EffectsStore = scope.get()
        val configHolder: ConfigHolder = scope.get()
        val draftManager: DraftManager = scope.get()
        val alertShower: AlertShower = scope.get()
        val colorGenerator: ColorGenerator = scope.get()
        val resolutionProvider: ResolutionProvider = scope.get()
        val autoSaveMode: AutoSaveMode = scope.get()
        // Qualified lookup, so a ScaleMode bound without the "editorVideoScaleType" name is never
        // matched here.
        val scaleMode: ScaleMode =
            scope.get(named("editorVideoScaleType"))
        val musicEffectsViewModel: MusicEffectsViewModel = scope.get()
        // DeviceInfoProvider is an import alias of app.render.HardwareClassProvider, the same type
        // that TimelineViewModelDefinition resolves under its real name.
        val deviceInfoProvider: DeviceInfoProvider = scope.get()
        val thumbCollectorRegistry: ThumbCollectorRegistry = scope.get()
        val aspectRatioProvider: AspectRatioProvider = scope.get()
        // Qualified lookup, so the PopupFactory must be registered under "editorBackDialog" or
        // resolution throws.
        val backDialogFactory: PopupFactory =
            scope.get(named("editorBackDialog"))

        // Arguments are positional, and their order differs from the order of resolution above.
        // For example, rendererFactory is fetched after editorConfigValue but is passed before
        // editorConfig, and resolutionProvider moves ahead of playerPool. When the constructor
        // changes, match each argument to its parameter rather than to the lines above.
        return EditorViewModel(
            context,
            arEffectHandler,
            editorApi,
            effectRemoteSource,
            rendererFactory,
            editorConfig,
            editorEffects,
            editorConfigValue,
            itemsProvider,
            mediaSizeResolver,
            resolutionProvider,
            playerPool,
            effectEditorLauncher,
            effectsStore,
            configHolder,
            draftManager,
            alertShower,
            colorGenerator,
            autoSaveMode,
            scaleMode,
            musicEffectsViewModel,
            deviceInfoProvider,
            thumbCollectorRegistry,
            aspectRatioProvider,
            backDialogFactory
        )
    }
}
