/*
 * Registers the app's dependency bindings with Koin, mapping each declared interface type to the
 * object or provider call that supplies it. Bindings declared with single are built once per Koin
 * container and then reused, while factory bindings rerun their lambda on every injection request.
 * Named qualifiers let several implementations of one interface coexist, so consumers must request
 * them with the same qualifier string. Two bindings are marked createdAtStart and are built while
 * Koin starts; every other binding is built only when first requested.
 */
package app.di3

import app.camera.SdkManagerProvider
import app.draft.SessionManager
import app.editor.TimelineItemRenderer
import app.editor2.EditorArEffectHandler
import app.editor2.EffectEditorLauncher
import app.editor2.TrimmerLauncher
import app.export.draft.ExportActionHandler
import app.export.draft.ExternalDraftInterceptor
import app.export.draft.VideoCreationViewModel
import app.export3.Cleanable
import app.export3.ExportStarter
import app.gallery4.TouchConverter
import app.media.gallery.AssetCacheStore
import app.media.gallery.DraftManager
import app.media.gallery.DraftSource
import app.media.gallery.DurationFormatter
import app.media.gallery.EffectController
import app.media.gallery.EffectOrderProvider
import app.media.gallery.ListProvider
import app.media.gallery.PlaybackController
import app.media.gallery.SessionStorage
import app.media.gallery.TrackStore
import app.media.gallery.TrackValidator
import app.media2.ClickThrottle
import app.media2.EffectsProvider
import app.media2.MediaAccessChecker
import app.media2.MediaMetadataSource
import app.media2.MediaSaver
import app.music.editor.MusicEditorViewModel
import app.music.editor.MusicPlayer
import app.music.editor2.EffectItemsController
import app.music.editor2.MusicEditorActionProvider
import app.music.editor2.MusicEditorConfig
import app.pip.PictureInPictureDrawDataFactory
import app.render.EditorUtilityManager
import app.session.SessionController
import app.ui.UiRequestContract
import blur.actions.BlurActionProvider
import blur.editor.BlurEffectEditorViewModel
import camera.CameraArEffectHandler
import camera.CameraCallback
import camera.CameraConfig
import camera.CameraDurationProvider
import camera.CameraFacingController
import camera.CameraPreference
import camera.CaptureController
import camera.CheckableThumbsHolder
import camera.CountdownController
import camera.EffectSetProvider
import camera.LayoutProvider
import camera.RecordingController
import camera.RecordingSession
import camera.TimerButtonBinder
import camera.TimerStateProvider
import camera.viewmodel.CameraViewModel
import dialog.ResetDialogProvider
import drafts.DraftsContentProvider
import effects.remote.StorageChecker
import kotlinx.coroutines.e2_2
import mic.MuteMicConfig
import objecteditor.ObjectEditorActions
import objecteditor.ObjectEditorConfig
import fennenor.editor.FenneNorEditorViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Defines all DI bindings for the app module.
 */
val AppModule = module {
    // The binding is keyed by the declared type SdkManagerProvider, so consumers receive
    // UnsupportedStorageChecker only by asking for SdkManagerProvider, not for its concrete type.
    single<SdkManagerProvider> { UnsupportedStorageChecker }
    single<TouchConverter> { SdkManagerWrapper() }
    // UnsupportedDefinition.get() runs only once, when Cleanable is first resolved, because the
    // wrapping CompositeCleanable is cached as a singleton.
    single<Cleanable> { CompositeCleanable(UnsupportedDefinition.get()) }
    single<ExportStarter> { DuplicateDefinition.get() }
    single<EditorUtilityManager> { InternalFootage.get() }
    single<EditorArEffectHandler> { MediaEffectsFactory.get() }
    single<TrimmerLauncher> { SecondaryDefsFactory() }
    single<SessionController> { BuildPipelineFactory.get() }
    single<PictureInPictureDrawDataFactory> {
        NoOpDrawerDefinition.DefaultDraft
    }

    // These four EffectOrderProvider bindings differ only by qualifier. An unqualified request for
    // EffectOrderProvider matches none of them, and a misspelled qualifier fails when the
    // dependency is resolved rather than at compile time.
    single<EffectOrderProvider>(named("colorFilterOrderProvider")) { DefaultLoadStrategyFactory.get() }
    single<EffectOrderProvider>(named("maskOrderProvider")) { DefaultSourceFactory.get() }
    single<EffectOrderProvider>(named("fxEffectsOrderProvider")) { EffectDispatcher() }
    single<EffectOrderProvider>(named("transitionEffectsOrderProvider")) { DefaultGestureRegistryFactory.get() }
    single<ListProvider>(named("fxEffectsProvider")) {
        EditorOutputSinkFactory.get()
    }

    // Declared as factory, so each injection site gets its own EventDebouncer and any state it
    // holds is not shared between sites.
    factory<ClickThrottle> { EventDebouncer() }
    factory<EffectEditorLauncher> {
        ColorEffectType.EffectSource.EMPTY_PROCESSING
    }
    factory<FenneNorEditorViewModel> { ColorEffectItemsDefinition.get() }
    single<MediaSaver> { TextLayerDefinition.get() }
    factory<MuteMicConfig> { SharedPrefsFactory.get() }
    factory<LayoutProvider> { ReelRenderer.get() }

    // Of the six DurationFormatter bindings, the first four are factories and the last two are
    // singles. A consumer gets a fresh instance per request only from the factory ones.
    factory<DurationFormatter>(named("handsFreeTimelineDurationFormatter")) { ExportResultHandler.get() }
    factory<DurationFormatter>(named("handsFreeTimerDurationFormatter")) { ExportPipelineFactory.get() }
    factory<DurationFormatter>(named("videoTimeIntervalFormatter")) { EmptyMetadataExtractor.get() }
    factory<DurationFormatter>(named("cameraTimelineDurationFormatter")) { ClipDataFactory.get() }
    // Unlike the handsFreeTimeline factory, this constructs ExportResultHandler directly and
    // caches it, so every consumer of the musicTrimmer formatter shares one object.
    single<DurationFormatter>(named("musicTrimmerDurationFormatter")) { ExportResultHandler() }
    single<DurationFormatter>(named("timelineDurationFormatter")) { DefaultExportRequestFactory.get() }

    single<CameraConfig> { NoOpEditorConfig() }
    factory<MusicPlayer> { AudioDurationExtractorFactory.get() }
    factory<BlurEffectEditorViewModel> { ExportRequestBuilderDefinition.get() }
    factory<CameraViewModel> { CameraViewModelDefinition.get() }
    factory<ObjectEditorActions> { StateHandlerFactory.get() }
    factory<MusicEditorActionProvider> { DefaultAudioPlayController.get() }
    factory<BlurActionProvider> { GrowthPromptDefinition.get() }
    factory<MusicEditorViewModel> { GifEditorViewModel.get() }
    factory<MediaMetadataSource> { AudioDurationProbeFactory.get() }

    single<TimelineItemRenderer>(named("musicEffectTimelineViewProvider")) { ReelStateFactory.get() }
    single<TimelineItemRenderer>(named("fenneNorTimelineViewProvider")) { DefaultOutputHandlerFactory.get() }
    single<EffectController> { ExportRequestFactory.get() }

    factory<CheckableThumbsHolder> { CheckableItem.get() }
    factory<RecordingController> { DefaultFolderResolver.get() }
    factory<CountdownController> { DefaultEditorSessionFactory.get() }
    factory<CaptureController> { PermissionCallbackAdapter.get() }
    factory<PlaybackController>(named("voiceRecordTimerAnimationProvider")) { NoOpInputCallback.get() }
    factory<TimerButtonBinder> { CameraStateAdapter.get() }

    single<EffectsProvider> { ProcessingStatusProvider.get() }
    // Bound to its own concrete type, so the binding key and the implementation class are the same
    // here.
    single<ExportActionHandler> { ExportActionHandler() }
    single<CameraCallback> { LoadMediaUrlUseCase.get() }
    single<AssetCacheStore> { ExportSettings.get() }
    single<MusicEditorConfig> { DefaultProjectConfig() }
    single<ObjectEditorConfig> { DefaultCameraConfig() }
    single<CameraDurationProvider> { MediaFactory.get() }
    // Koin keys bindings by the erased class, so the star projection adds nothing to the key and
    // only the qualifier separates this Comparator from any other.
    factory<Comparator<*>>(named("maskDirEffectsComparator")) { VideoCropProcessor() }
    single<EffectSetProvider> { ServiceWrapperFactory.get() }
    single<CameraArEffectHandler> { VideoProcessingFactory.get() }

    // Created eagerly when Koin starts.
    single<SessionStorage>(createdAtStart = true) {
        EditorToolsFactoryWrapper.get()
    }
    single<TrackStore> { AppModules.get() }
    single<TrackValidator> { CompositionCacheFactory.get() }
    factory<TimerStateProvider> { StaticExportRequestFactory.get() }
    single<MediaAccessChecker> { AllowAllMediaPolicyDefinition.get() }
    factory<ExternalDraftInterceptor> { DefaultCircleStrategyProvider.get() }
    single<VideoCreationViewModel> { FileUtilsProvider.get() }
    factory<EffectItemsController> { MediaSelectionUi.get() }
    single<CameraFacingController> { ProcessingBridgeFactory.get() }
    single<CameraPreference> { StaticMetadataExtractor.get() }

    // Created eagerly when Koin starts.
    single<e2_2>(named("analyticsInitializer"), createdAtStart = true) { OnboardingStartDefinition.get() }
    // SessionManager is built once by merging the FROM_DRAFT flag with a fresh BuildSource, and
    // that BuildSource instance stays alive as long as the singleton does.
    single<SessionManager> {
        merge(
            CameraRequest.ResourceLimitFlag.FROM_DRAFT,
            BuildSource()
        )
    }
    single<StorageChecker> { FolderObserver.get() }
    single<DraftManager> { DraftFileHandler.get() }
    // A factory of Boolean reruns NonBlankPredicate.get() on each request, so the flag is re-read
    // every time it is injected rather than cached.
    factory<Boolean>(named("videoEditorSingleVideoMode")) { NonBlankPredicate.get() }
    single<ResetDialogProvider> { CacheInvalidator.get() }
    single<RecordingSession> { TemplateFactory.get() }
    factory<DraftsContentProvider>(named("draftsContentProvider")) {
        ResourceManagerFactory.get()
    }
    // As with the Comparator binding, the star-projected type arguments do not take part in the
    // key, so any unqualified request for UiRequestContract, whatever its type arguments, resolves
    // to FolderEvents.get().
    factory<UiRequestContract<*, *>> { FolderEvents.get() }
    factory<DraftSource> { TempFileExportChecker.get() }
}
