/*
 * Registers the app's dependency graph as one Koin module, binding each interface or value type to
 * a definition object from this package. Each binding is either a single, built on first request
 * and then shared for the life of the Koin container, or a factory, built anew on every request.
 * Types bound more than once, such as Long, UiRequestContract, DurationFormatter and PopupFactory,
 * carry string qualifiers, and callers must ask for them by the same name. Lookup happens lazily,
 * so a definition's own dependency requests, not the order of these lines, set construction order.
 */
package app.di2

import app.alert.AlertShower
import app.analytics.Analytics
import app.blur.BlurFilter
import app.cover.CoverImageViewModel
import app.drafts.DraftsViewModel
import app.editor.AspectRatioProvider
import app.aspect.AspectSettingsProvider
import app.editor.AudioLoopWriter
import app.editor.ColorGenerator
import app.editor.EditorEffects
import app.editor.EffectsStore
import app.audio.decode.EqualizerFilter
import app.editor.ExtensionMode
import app.editor2.ConfigHolder
import app.editor2.EditorApi
import app.editor2.EditorSettings
import app.editor2.EffectRemoteSource
import app.editor2.MediaTrack
import app.editor2.QueryResolver
import app.effects.InteractionsProvider
import app.effects.ThemeColors
import app.transitions.VideoTrimmerViewModel
import app.giphy.EditorConfigValue
import app.giphy.GiphyClient
import app.interactions.InterestQueryViewModel
import app.loading.LoadingScreenApi
import app.media.gallery.AudioPlayer
import app.media.gallery.CacheFileProvider
import app.media.gallery.DurationFormatter
import app.media.gallery.GalleryRepository
import app.media.gallery.Invalidatable
import app.media.gallery.LatestUriSource
import app.media.gallery.SessionSerializer
import app.media.gallery.TrackValidator
import app.media.gallery.Validatable
import app.media.gallery.ViewFactory
import app.media2.AutoSaveMode
import app.media2.ImageCacheWriter
import app.media2.ImageLoader
import app.media2.Vibrating
import app.naming.NameFactory
import app.preview.PreviewRenderer
import app.resources.ResourceCache
import app.resources.ResourceHolder
import app.stickers.StickerListViewModel
import app.transitions.ActionProvider
import app.transitions.TransitionCatalog
import app.ui.PopupFactory
import app.ui.UiRequestContract
import app.galdenor.session.AspectSettingsViewModel
import app.galdenor.session.MusicEffectsViewModel
import editor.EditorViewModel
import gallery.GalleryProvider
import org.koin.core.qualifier.named
import org.koin.dsl.module
import video2.ScaleMode

val AppModuleDefinition = module {
    single<LoadingScreenApi>(definition = ServiceLookup)
    // As a factory, every injection of ImageLoader gets a fresh instance, so state set on one
    // loader is not seen by another.
    factory<ImageLoader>(definition = GlideImageLoaderDefinition)
    // The three Long bindings (taskDelayMs, slideShowSourceVideoDurationMs,
    // minVideoSourceDuration) differ only by qualifier; an unqualified Long lookup matches none of
    // them, and a misspelled name fails at lookup time, not at compile time.
    single<Long>(named("taskDelayMs"), definition = DefaultDelayProvider)
    single<Long>(named("slideShowSourceVideoDurationMs"), definition = DurationDefinition)
    single<EditorSettings>(definition = DefaultSettingsSingleton)
    factory<AudioPlayer>(definition = ContextWrapperSingleton)
    single<EditorApi>(definition = MainRepositorySingleton)
    single<CacheFileProvider>(definition = SourceProviderDefinition)
    single<GalleryRepository>(definition = MinVideoDurationDefinition)
    single<Invalidatable>(definition = InvalidatableDefinition)
    single<LatestUriSource>(definition = SecondaryServiceLookup)
    single<GalleryProvider>(definition = TertiaryServiceLookup)
    single<Long>(named("minVideoSourceDuration"), definition = LongValueProvider)
    // Both UiRequestContract bindings are named, so each occupies its own key; callers must pass
    // musicTrackProvider or mediaDataProvider to pick one.
    single<UiRequestContract>(named("musicTrackProvider"), definition = FragmentPickerSingleton)
    single<UiRequestContract>(named("mediaDataProvider"), definition = UriListPickerSingleton)
    single<String>(named("giphyRating"), definition = StringValueProvider)
    single<EffectRemoteSource>(definition = GiphyRatingProvider)
    single<QueryResolver>(definition = DefaultPolicySingleton)
    factory<Analytics.AnalyticsListener>(definition = EffectServiceDefinition)
    // Bound as a single, so one VideoTrimmerViewModel instance, with whatever state it holds, is
    // handed to every consumer in the container.
    single<VideoTrimmerViewModel>(definition = DefaultSessionDefinition)
    single<ThemeColors>(definition = ConfigProviderDefinition)
    single<InteractionsProvider>(definition = ResourceProviderDefinition)
    single<ColorGenerator>(definition = DefaultTrackerDefinition)
    single<EditorEffects>(definition = FxEffectsProviderDefinition)
    single<Vibrating>(definition = CompositeLoaderDefinition)
    factory<ImageCacheWriter>(definition = RenderScriptDefinition)
    factory<AlertShower>(definition = AlertShowerDefinition)
    single<SessionSerializer>(definition = SessionSerializerDefinition)
    single<NameFactory>(definition = NameFactoryDefinition)
    single<TrackValidator>(definition = TrackValidatorDefinition)
    // Two DurationFormatter singles coexist under separate qualifiers; each caller picks one by
    // name and gets the same instance on every lookup.
    single<DurationFormatter>(named("galleryDurationFormatter"), definition = GalleryDurationFormatterDefinition)
    single<DurationFormatter>(named("draftDurationFormatter"), definition = DraftDurationFormatterDefinition)
    single<Validatable>(definition = ValidatableDefinition)
    // Generics are erased at runtime, so this factory is keyed by Comparator alone; any Comparator
    // lookup, whatever element type the caller wants, receives this definition's result.
    factory<Comparator<*>>(definition = ComparatorDefinition)
    single<BlurFilter>(definition = PipelineDefinition)
    factory<PreviewRenderer>(definition = PreviewRendererDefinition)
    factory<ViewFactory>(named("thumbAnimationView"), definition = ThumbAnimationViewDefinition)
    factory<AutoSaveMode>(definition = AutoSaveModeDefinition)
    factory<ScaleMode>(named("editorVideoScaleType"), definition = ContextHolderDefinition)
    single<AudioLoopWriter>(definition = AudioLoopWriterDefinition)
    // PopupFactory is bound twice, here as editorBackDialog and below as draftOptionsDialog, and
    // both are singles, so each name always resolves to its own shared instance.
    single<PopupFactory>(named("editorBackDialog"), definition = ProcessorDefinition)
    single<ExtensionMode>(definition = ContextBoundSingleton)
    single<EffectsStore>(definition = EmptySingleton)
    single<MediaTrack>(definition = ImageTransformerDefinition)
    single<PopupFactory>(named("draftOptionsDialog"), definition = MetricsDefinition)
    factory<AspectRatioProvider>(definition = FactoryDefinition)
    single<GiphyClient>(definition = NetworkInterceptorDefinition)
    single<ConfigHolder>(definition = DefaultLoaderDefinition)
    single<EditorConfigValue>(definition = PipelineFactoryDefinition)
    // MusicEffectsViewModel and AspectSettingsViewModel are singles as well, so their state
    // outlives any one consumer and is shared across all of them.
    single<MusicEffectsViewModel>(definition = MusicEffectsViewModelDefinition)
    single<AspectSettingsViewModel>(definition = ImageSourceDefinition)
    single<EqualizerFilter>(definition = ContextBoundDefinition)
    single<AspectSettingsProvider>(definition = ImageDecoderDefinition)
    single<TransitionCatalog>(definition = ChannelDefinition)
    single<ResourceCache>(definition = EmptyServiceDefinition)
    factory<ActionProvider>(definition = TimelineViewModelDefinition)
    // From here on the view models are factories: each lookup builds a new instance, and they
    // share state only through the singles their definitions request.
    factory<EditorViewModel>(definition = EditorViewModelDefinition)
    factory<CoverImageViewModel>(definition = ValidationViewModelDefinition)
    factory<StickerListViewModel>(definition = TaskDelayViewModel)
    factory<InterestQueryViewModel>(definition = TaskDelayPresenterFactory)
    factory<DraftsViewModel>(definition = DraftOptionsViewModel)
    factory<ResourceHolder>(definition = WrappedHandlerViewModel)
}
