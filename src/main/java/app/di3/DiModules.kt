/*
 * Registers a Koin module that wires camera, AR effect, music, export and video-creation objects
 * behind their interfaces. A `single` keeps one shared instance per Koin context, while a
 * `factory` builds a new object on every lookup. Qualified `EffectOrderProvider` entries feed both
 * the camera and editor AR handlers. Every `get` resolves when its definition is first used, so
 * each requested type and qualifier must be registered by then or creation throws.
 */
package app.di3

import app.alert.AlertShower
import android.app.Application
import android.content.Context
import app.export2.ExportBundleProvider
import camera.ArCameraConfig
import camera.CameraArEffectHandler
import camera.CameraConfig
import camera.CameraFacingController
import camera.CameraFeature
import camera.CameraHelper
import camera.CameraPreference
import common.ArCameraController
import app.media.gallery.DraftManager
import app.media.gallery.EffectOrderProvider
import app.media2.MediaAccessChecker
import app.media.gallery.SessionSerializer
import app.media.gallery.TrackStore
import app.media.gallery.UriValidator
import app.media2.EffectsProvider
import app.media2.ImageCacheWriter
import app.media2.MediaMetadataSource
import app.media2.MediaSaver
import creation.EffectsResources
import creation.EffectsStorage
import app.export.draft.ExternalDraftInterceptor
import app.export.draft.VideoCreationViewModel
import defaults.DefaultCameraFeature
import defaults.DefaultCameraHelper
import app.progress.EmptyListProvider
import app.export3.ExportController
import app.export3.ExportStarter
import app.export3.ExportedVideoHandler
import app.ui.UiRequestContract
import app.editor.ColorGenerator
import app.editor.EffectsStore
import app.editor.ExtensionMode
import app.editor.ThumbCollectorRegistry
import video.effect.EffectRegistry
import app.di2.NoneEffectDefinition
import app.music.MusicDataExtractorImpl
import app.gallery4.Registrable
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.core.data.Draft
import kotlinx.coroutines.CoroutineDispatcher
import app.loading.LoadingScreenApi
import app.media.MediaDurationReader
import app.music.editor.MusicPlayer
import app.music.editor2.EditMusicExoPlayer
import app.music.editor2.EffectItemsController
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.pip.PictureInPictureDrawDataFactory
import video2.PlayerPool
import app.render.FaceArCapability
import app.render.MediaRenderer
import app.effects3.MelleVioRepositoryProvider
import resources.ArEffectsResourceManager
import app.camera.DefaultSdkManagerProvider
import app.camera.SdkManagerProvider
import app.draft.SessionManager
import app.editor2.ConfigHolder
import app.editor2.EditorApi
import app.editor2.EditorArEffectHandler
import app.editor2.EditorConfig
import app.editor2.TrimmerLauncher

/**
 * Owns one Koin module, built when the class is instantiated.
 */
class DiModules {

    /**
     * Each `DiModules` instance builds its own `Module` object, and `getModuleOf` hands out that
     * same instance.
     */
    private val module: Module = module {
        // Qualifier strings are the only thing separating these same-typed singles, and they must
        // match the `named(...)` lookups in the AR handler definitions exactly, or resolution
        // fails.
        single<EffectOrderProvider>(named("colorFilterOrderProvider")) { EmptyListProvider() }
        single<EffectOrderProvider>(named("maskOrderProvider")) { EmptyListProvider() }
        // and the editor's effect lists (FxEffectsProviderDefinition) these two
        single<EffectOrderProvider>(named("fxEffectsOrderProvider")) { EmptyListProvider() }
        single<EffectOrderProvider>(named("transitionEffectsOrderProvider")) { EmptyListProvider() }

        // For a `single`, the parameters passed on the first lookup shape the shared instance, and
        // parameters passed on later lookups are not used again.
        single<MediaAccessChecker> { AllowAllMediaPolicyDefinition(this, it) }

        // As a factory, each view model creation receives its own interceptor instance.
        factory<ExternalDraftInterceptor> { DefaultCodecDefinition(this, it) }

        // Koin creates this view model per `ViewModelStoreOwner` and runs the block only when the
        // owner has none yet. The constructor is positional, and the argument order differs from
        // the lookup order above, so reordering must follow the constructor's parameters.
        viewModel {
            val context = get<Context>()
            val galleryConfig = get<Registrable>()
            val editorConfig = get<EditorConfig>()
            val exportController = get<ExportController>()
            val effectsStore = get<EffectsStore>()
            val extensionMode = get<ExtensionMode>()
            val configHolder = get<ConfigHolder>()
            val editorApi = get<EditorApi>()
            val faceArCapability = get<FaceArCapability>()
            val exportedVideoHandler = get<ExportedVideoHandler>()
            val trimmerLauncher = get<TrimmerLauncher>()
            val trackStore = get<TrackStore>()
            // Both validators share the `UriValidator` type, so swapping these two would still
            // compile but would silently exchange video and image validation.
            val videoDataValidator = get<UriValidator>(named("videoDataValidator"))
            val imageDataValidator = get<UriValidator>(named("imageDataValidator"))
            val alertShower = get<AlertShower>()
            val loadingScreenApi = get<LoadingScreenApi>()
            val draftManager = get<DraftManager>()
            // Koin keys by class and qualifier, not by generic arguments, so the
            // `draftsContentProvider` name is what selects this contract.
            val uiRequestContract = get<UiRequestContract<Draft, FragmentActivity>>(named("draftsContentProvider"))
            val sessionManager = get<SessionManager>()
            val mediaSaver = get<MediaSaver>()
            val thumbCollectorRegistry = get<ThumbCollectorRegistry>()
            val playerPool = get<PlayerPool>()
            val externalDraftInterceptor = get<ExternalDraftInterceptor>()
            VideoCreationViewModel(
                context,
                galleryConfig,
                editorConfig,
                extensionMode,
                configHolder,
                trimmerLauncher,
                exportController,
                effectsStore,
                editorApi,
                faceArCapability,
                trackStore,
                videoDataValidator,
                imageDataValidator,
                exportedVideoHandler,
                alertShower,
                loadingScreenApi,
                draftManager,
                uiRequestContract,
                sessionManager,
                mediaSaver,
                thumbCollectorRegistry,
                playerPool,
                externalDraftInterceptor
            )
        }

        // The player and the metadata extractor below resolve the same `audioDurationExtractor`
        // reader but are built fresh on every request.
        factory<MusicPlayer> {
            EditMusicExoPlayer(get<Context>(), get<MediaDurationReader>(named("audioDurationExtractor")))
        }

        factory<MediaMetadataSource> {
            MusicDataExtractorImpl(get<Context>(), get<MediaDurationReader>(named("audioDurationExtractor")))
        }

        // Because `CameraArEffectHandler` is a factory, this single captures whichever handler
        // exists at its first resolution, while other lookups get separate handlers.
        single<ArCameraController> { ArCameraConfig(get<CameraConfig>(), get<CameraArEffectHandler>()) }

        factory<CameraFeature> { DefaultCameraFeature() }

        single<ExportStarter> { ExportBundleProvider(get<EditorApi>(), get<SessionSerializer>()) }

        factory<CameraHelper> { DefaultCameraHelper() }

        // Each creation calls `provide()` again and reads the beauty and asset-path fields from
        // the current `CameraConfig`.
        factory<CameraArEffectHandler> {
            val config = get<CameraConfig>()
            val sdkManagerProvider = get<SdkManagerProvider>()
            val context = get<Context>()
            val maskBeauty = config.fenriroMaskBeauty
            val masksAssetsPath = config.fenriroMasksAssetsPath
            val repository = get<MelleVioRepositoryProvider>().provide()
            val colorFilterOrderProvider = get<EffectOrderProvider>(named("colorFilterOrderProvider"))
            val maskOrderProvider = get<EffectOrderProvider>(named("maskOrderProvider"))
            val ioDispatcher = get<CoroutineDispatcher>(named("ioDispatcher"))
            // The assets path comes before the beauty value here, the reverse of the order they
            // are read above.
            CameraArEffectHandler(
                context,
                sdkManagerProvider,
                masksAssetsPath,
                maskBeauty,
                repository,
                ioDispatcher,
                colorFilterOrderProvider,
                maskOrderProvider,
                get<EffectsProvider>()
            )
        }

        // Shared storage rooted at the effects directory reported by `ArEffectsResourceManager`.
        // The camera handler receives this same instance.
        single<EffectsProvider> {
            EffectsStorage(
                get<Context>(),
                get<ArEffectsResourceManager>().storageEffectsDir.path,
                get<ImageCacheWriter>()
            )
        }

        single<SdkManagerProvider> {
            // Taking the application context keeps this long-lived single from holding a
            // shorter-lived context.
            val context = get<Application>().applicationContext
            DefaultSdkManagerProvider(context, get<MediaRenderer>(), get<PictureInPictureDrawDataFactory>())
        }

        // Uses the same color filter and mask order providers as the camera handler, but takes no
        // asset path or dispatcher.
        factory<EditorArEffectHandler> {
            val config = get<CameraConfig>()
            EditorArEffectHandler(
                get<Context>(),
                1000,
                config.fenriroMaskBeauty,
                get<MelleVioRepositoryProvider>().provide(),
                get<EffectOrderProvider>(named("colorFilterOrderProvider")),
                get<EffectOrderProvider>(named("maskOrderProvider")),
                get<ColorGenerator>()
            )
        }

        single<ExtensionMode> { NoneEffectDefinition(this, it) }

        // The enabled equalizer list is recomputed on every creation, from the Android context
        // registered with Koin at startup.
        factory<EffectItemsController> {
            val context = get<Context>()
            EffectItemsController(EffectRegistry.getEnabledEqualizerEffects(androidContext()), context, EffectsResources.defaultResId)
        }

        single<CameraPreference> { CameraPreference(get<Context>()) }

        // Shares the single `CameraPreference` above, so facing state read here matches other
        // users of that preference.
        single<CameraFacingController> { CameraFacingController(get<CameraConfig>(), get<CameraPreference>()) }
    }

    /**
     * Returns the same module on every call, so loading it twice registers the same definitions
     * twice.
     */
    fun getModuleOf(): Module = module

}
