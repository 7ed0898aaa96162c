package app.di2

import android.net.Uri
import androidx.fragment.app.Fragment
import app.aspect.AspectSettingsProvider
import app.audio.decode.EqualizerFilter
import app.audio.decode.FFmpegRunner
import app.cover.CoverImageViewModel
import app.drafts.DraftsViewModel
import app.editor2.ClassNameComparator
import app.editor2.EditorAspectSettingsProvider
import app.editor2.EditorApi
import app.editor2.EditorSessionHelper
import app.editor2.EditorConfig
import app.editor2.ConfigHolder
import app.media2.ClickThrottle
import app.media2.DebouncedClick
import app.editor2.EffectRemoteSource
import app.editor2.QueryResolver
import app.giphy.EditorConfigValue
import app.giphy.GiphyClient
import app.giphy.GiphyStickerLoader
import app.interactions.InterestQueryViewModel
import app.media.MediaFileNameHelper
import app.media.gallery.GalleryRepository
import app.media.gallery.Invalidatable
import app.media.gallery.DraftsHelper
import app.media.gallery.TrackValidator
import app.media2.Vibrating
import app.media.gallery.LatestUriSource
import app.media.gallery.ViewFactory
import app.media2.AutoSaveMode
import app.stickers.StickerListViewModel
import app.transitions.EmptyTimelineHolder
import app.ui.MultiUriContract
import app.ui.PopupFactory
import app.belnoro.GarneRexLauncher
import app.ui.UiRequestContract
import video.effect.EffectInfo2
import com.fenriro.sdk.core.data.TrackData
import app.drafts.DraftOptionsPopupFactory
import gallery.GalleryProvider
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import video2.ScaleMode
import analytics.Analytics
import app.alert.AlertShower
import app.di3.PreloadSingleDefinition
import app.editor.DefaultAspectRatioProvider
import app.editor.DayLabelFormatter
import app.editor.EditorEffects
import app.editor.ThumbCollectorRegistry
import app.galdenor.session.AspectSettingsViewModel
import app.media.gallery.DurationFormatter
import app.media.gallery.ListProvider
import app.progress.DefaultListProvider
import app.transitions.ActionProvider
import kotlinx.coroutines.Job
import app.di3.CompositeServiceFactoryDefinition
import app.di3.EditorDependenciesDefinition
import app.di3.MediaPipelineDefinition
import app.draft.SessionManager
import app.di3.ProjectViewModelDefinition
import app.di3.StaticServiceDefinition
import blur.actions.BlurActionProvider
import app.di3.RepositoryFactoryDefinition
import app.progress.StateListHolder
import camera.TimerButtonBinder
import camera.TimerStateProvider
import app.di3.DefaultServiceDefinition
import app.pip.PictureInPictureDrawDataFactory
import app.di3.SingleWrapperDefinition
import app.galdenor.session.MusicEffectsViewModel
import app.session.SessionController
import camera.RecordingSession
import objecteditor.ObjectEditorActions
import objecteditor.ObjectEditorConfig
import app.editor.AspectRatioProvider as ThumbAspectRatioProvider
import app.di3.DefaultProjectDefinition
import app.editor.ColorGenerator
import app.editor2.EffectEditorLauncher
import app.effects.ItemsProvider
import camera.CameraConfig
import editor.DraftPopupFactory
import fennenor.FenneNorEditorLauncher
import androidx.fragment.app.FragmentActivity
import app.di3.DraftRepositoryDefinition
import app.di3.ProviderFactoryDefinition
import app.di3.ServiceFactoryDefinition
import app.export.draft.ExportActionHandler
import app.gallery4.Registrable
import app.loading.LoadingScreenApi
import com.fenriro.sdk.core.data.Draft
import app.di3.EditorViewModelDefinition3
import app.editor.TimelineItemRenderer
import objecteditor.TimelineObjectViewFactory

import app.common.MuteMicConfig
import app.di3.ContextDefinition
import app.di3.HelperDefinition
import camera.CameraCallback
import app.di3.EmptyStateDefinition
import app.di3.FlagsDefinition
import app.di3.NoOpDefinition
import app.di3.PlaceholderDefinition
import app.di3.SupportedFormatsDefinition
import app.dialog.ResetDialogProvider
import app.media.gallery.MusicPlaybackParams
import app.media2.ImageCacheWriter
import app.media2.MediaSaver
import app.progress.OverlayController
import app.progress.TimerPresenter
import app.timer.FocusIndicator
import camera.CameraFeature
import camera.CameraFeatureProvider
import camera.CaptureController
import camera.CheckableThumbsHolder
import camera.CountdownController
import camera.EffectSetProvider
import camera.RecordingController
import camera.ShapePreset
import org.koin.dsl.bind

class DiModule {

    val module = module {
        // The gallery repository is exposed under each of its interfaces
        single<LatestUriSource> { get<GalleryRepository>() }
        single<Invalidatable> { get<GalleryRepository>() }
        single<GalleryProvider> { get<GalleryRepository>() }

        // The gallery's shortest usable video, asked for by this name.
        single(named("minVideoSourceDuration")) { get<EditorConfig>().trimmerMinSourceVideoDurationMs }

        single<UiRequestContract<TrackData, Fragment>>(named("musicTrackProvider")) { GarneRexLauncher() }
        single<UiRequestContract<List<Uri>, Fragment>> { MultiUriContract() }

        // The qualifier keeps this value from being picked by type; GiphyStickerLoader must ask
        // for the same name.
        single(named("giphyRating")) { get<EditorConfig>().giphyRating }
        single<EffectRemoteSource> {
            GiphyStickerLoader(
                get<GiphyClient>().giphyStickerApi,
                get(named("giphyRating"))
            )
        }
        single<QueryResolver> { ServiceDefinitionB(this, it) }
        single<EditorConfigValue> { PipelineFactoryDefinition(this, it) }
        single<GiphyClient> { NetworkInterceptorDefinition(this, it) }
        single { AudioDurationExtractorDefinition(this, it) } bind TrackValidator::class
        single<Vibrating> { ContextHolderDefinition(this, it) }
        single<DraftsHelper> { app.di3.ServiceDefinition(this, it) }

        factory<Comparator<EffectInfo2<com.fenriro.sdk.core.effects.EffectInfo2>>> { ClassNameComparator() }
        single<AspectSettingsProvider> { EditorAspectSettingsProvider() }
        // A factory builds a new filter on every request.
        factory { EqualizerFilter(get<FFmpegRunner>()) }
        factory<ViewFactory> { EmptyTimelineHolder() }
        factory { AutoSaveMode.ENABLED_ASK_TO_SAVE }
        factory { ScaleMode.FIT_SCREEN_HEIGHT }
        // One 500 ms delay shared by StickerListViewModel and InterestQueryViewModel; changing it
        // changes both.
        single(named("taskDelayMs")) { 500L }
        // DraftsViewModel resolves this by the same name.
        single<PopupFactory>(named("draftOptionsDialog")) { DraftOptionsPopupFactory() }
        // The drafts screen's durations and day labels (app/di3, app/di2 recipes)
        single<DurationFormatter>(named("draftDurationFormatter")) { NoOpDefinition(this, it) }
        single<DayLabelFormatter> { FactoryDefinition(this, it) }

        viewModel {
            CoverImageViewModel(
                androidContext(),
                get(),
                get(),
                get(named("imageDataValidator")),
                get(),
                get(),
                get()
            )
        }
        viewModel {
            StickerListViewModel(get(), get(named("taskDelayMs")))
        }

        // Koin resolves definitions only when they are requested, so declaring EditorConfig after
        // the entries that read it works.
        single { EditorConfig() }

        viewModel {
            InterestQueryViewModel(get(), get(named("taskDelayMs")))
        }
        viewModel {
            DraftsViewModel(get(named("draftOptionsDialog")), get(), get())
        }

        // Each get() is matched by type at resolution time; inject() hands over a lazy reference
        // that resolves on first use.
        // The trimmer's view model and what it reads (recipes of app/di2)
        viewModel { TimelineViewModelDefinition(this, it) }
        // the host's setting: the trimmer takes several videos
        factory(named("videoEditorSingleVideoMode")) { false }
        single<DurationFormatter>(named("timelineDurationFormatter")) { EmptyServiceDefinition(this, it) }
        factory<AlertShower> { ProcessorDefinition(this, it) }
        single<AspectSettingsViewModel> { ImageSourceDefinition(this, it) }
        single<ThumbCollectorRegistry> { ContextBoundDefinition(this, it) }
        factory<ActionProvider> { ChannelDefinition(this, it) }
        factory<ThumbAspectRatioProvider> { DefaultAspectRatioProvider() }
        single<EditorEffects> { FxEffectsProviderDefinition(this, it) }
        single<ListProvider>(named("fxEffectsProvider")) { DefaultListProvider() }

        // The session parts: camera clips, editor music, camera session (recipes of app/di2, app/di3)
        single<RecordingSession> { EditorDependenciesDefinition(this, it) }
        single<MusicEffectsViewModel> { PipelineDefinition(this, it) }
        single<SessionController> { SingleWrapperDefinition(this, it) }
        // The last session's restore and the entry point kept with it (app/di3 recipe)
        single<SessionManager> { MediaPipelineDefinition(this, it) }
        // The export settings the editor, the cover picker and the activity share (app/di2 recipe)
        single<ConfigHolder> { DefaultLoaderDefinition(this, it) }
        // Each screen gets its own tap throttle
        factory<ClickThrottle> { DebouncedClick() }
        // The picture-in-picture source of a played video (app/di3 recipe)
        single<PictureInPictureDrawDataFactory> { DefaultServiceDefinition(this, it) }
        // The camera's timer button over its timer steps (app/di3 recipe)
        factory<TimerStateProvider> { StateListHolder() }
        factory<TimerButtonBinder> { RepositoryFactoryDefinition(this, it) }
        // The blur editor's view model (app/di3 recipe), its actions and the editor's video scale
        viewModel { ProjectViewModelDefinition(this, it) }
        factory<BlurActionProvider> { StaticServiceDefinition(this, it) }
        factory(named("editorVideoScaleType")) { get<ScaleMode>() }
        // The object editors' settings and actions (app/di3 recipe)
        single { ObjectEditorConfig() }
        factory<ObjectEditorActions> { CompositeServiceFactoryDefinition(this, it) }

        // The editor's view model (app/di2 recipe) and what only it reads
        viewModel { EditorViewModelDefinition(this, it) }
        single<CameraConfig> { DefaultProjectDefinition(this, it) }
        single<ColorGenerator> { DefaultTrackerDefinition(this, it) }
        single<ItemsProvider> { DefaultSessionDefinition(this, it) }
        factory<EffectEditorLauncher> { FenneNorEditorLauncher() }
        single<PopupFactory>(named("editorBackDialog")) { DraftPopupFactory() }

        // Usage analytics: the reporter, started with the app (app/di3 recipe)
        factory<Analytics.AnalyticsListener> { EffectServiceDefinition(this, it) }
        single<Job>(named("analyticsInitializer"), createdAtStart = true) { PreloadSingleDefinition(this, it) }

        // The object (text, sticker) editor's view model (app/di3 recipe) and its timeline items
        viewModel { EditorViewModelDefinition3(this, it) }
        single<TimelineItemRenderer>(named("fenneNorTimelineViewProvider")) { TimelineObjectViewFactory() }

        // The interaction editor's appearance list (app/di2 recipe)
        single<app.effects.InteractionsProvider> { ResourceProviderDefinition(this, it) }

        // The camera screen's view model (app/di3 recipe) and what only the screen reads; its effect
        // handler, camera, facing, feature and effect storage are bound in app/di3/DiModules
        viewModel { app.di3.EditorViewModelDefinition(this, it) }
        single<MediaSaver> { app.di3.ProcessorDefinition(this, it) }
        single { MusicPlaybackParams() }
        single<MuteMicConfig> { FlagsDefinition(this, it) }
        factory<CheckableThumbsHolder> { ContextDefinition(this, it) }
        factory<camera.PipLayoutProvider> { ShapePreset.BottomRectPreset() }
        factory<ResetDialogProvider> { app.di3.ContextBoundDefinition(this, it) }
        factory<EffectSetProvider> { SupportedFormatsDefinition(this, it) }
        factory<CameraFeatureProvider> { get<CameraFeature>() }
        single<ImageCacheWriter> { CompositeLoaderDefinition(this, it) }
        factory<RecordingController> { OverlayController() }
        factory<CaptureController> { TimerPresenter() }
        factory<CountdownController> { app.di3.EmptyServiceDefinition(this, it) }
        factory { FocusIndicator() }
        single<DurationFormatter>(named("cameraTimelineDurationFormatter")) { NoOpDefinition(this, it) }
        single<DurationFormatter>(named("galleryDurationFormatter")) { EmptyStateDefinition(this, it) }
        single<DurationFormatter>(named("videoTimeIntervalFormatter")) { PlaceholderDefinition(this, it) }
        factory<DurationFormatter> { NullServiceDefinition(this, it) }
        factory<CameraCallback> { HelperDefinition(this, it) }

        single<EditorApi> {
            EditorSessionHelper(
                get(),
                get(),
                get(),
                get { parametersOf(androidContext()) },
                get(),
                get(),
                inject(),
                get(),
                androidContext(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }

        // The entry activity and its view model (app/di2, app/di3 recipes; the rest in app.di3.DiModules)
        single<Registrable> { ServiceFactoryDefinition(this, it) }
        single<LoadingScreenApi> { DefaultEffectDefinition(this, it) }
        single<UiRequestContract<Draft, FragmentActivity>>(named("draftsContentProvider")) { DraftRepositoryDefinition(this, it) }
        single<ExportActionHandler> { ProviderFactoryDefinition(this, it) }

        // The music editor (app/di3 recipes): its view model, what only it reads, and its launcher,
        // the one TrimmerLauncher (VideoCreationViewModel's musicEditorLauncher). The action list is
        // the licensed equalizer presets (its player and equalizer list are bound in app.di3.DiModules).
        viewModel { app.di3.EditorViewModelDefinition2(this, it) }
        factory<app.editor2.TrimmerLauncher> { app.di3.ProviderDefinition(this, it) }
        single { app.music.editor2.MusicEditorConfig() }
        single(named("musicTrimmerDurationFormatter")) { app.media.gallery.createDurationFormatter() }
        factory<app.music.editor2.MusicEditorActionProvider> { app.di3.ExternalServiceFactoryDefinition(this, it) }
        factory<app.media.gallery.PlaybackController>(named("voiceRecordTimerAnimationProvider")) {
            app.music.editor2.AnimatorTransition()
        }
        single<TimelineItemRenderer>(named("musicEffectTimelineViewProvider")) { app.music.editor2.MusicEffectRenderer() }
    }
}
