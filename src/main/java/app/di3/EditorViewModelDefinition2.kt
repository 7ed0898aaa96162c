/*
 * Creates the MusicEditorViewModel by resolving each collaborator from the Koin scope and passing
 * it to a named constructor argument. Many local names differ from the argument they feed, so
 * follow the call when changing a mapping. For example, playerPool becomes videoPlayerProvider and
 * mediaTrackProvider becomes voiceRecorder. Three lookups are qualified by name, one result is
 * downcast, and the parameters holder is unused. The object is internal, so it is visible only
 * inside its own module.
 */
package app.di3

import android.content.Context
import androidx.fragment.app.Fragment
import com.fenriro.sdk.core.data.TrackData
import app.alert.AlertShower
import app.editor.AspectRatioProvider as EditorAspectRatioProvider
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.editor2.MediaTrack
import app.media.gallery.DraftManager
import app.media.gallery.DurationFormatter
import app.media.gallery.TrackStore
import app.media.gallery.TrackDataValidator
import app.media.gallery.TrackValidator
import app.media2.AspectRatioProvider
import app.media2.MediaMetadataSource
import app.media2.Vibrating
import app.music.editor.MusicEditorViewModel
import app.music.editor.MusicPlayer
import app.music.editor2.EffectItemsController
import app.music.editor2.MusicEditorActionProvider
import app.music.editor2.MusicEditorConfig
import app.mask.video.RendererFactory
import app.audio.decode.EqualizerFilter
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.ui.UiRequestContract
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import video2.PlayerPool
import video2.ScaleMode

internal object EditorViewModelDefinition2 : Function2<Scope, ParametersHolder, MusicEditorViewModel> {

    override fun invoke(p1: Scope, p2: ParametersHolder): MusicEditorViewModel {
        val context = p1.get<Context>()
        val playerPool = p1.get<PlayerPool>()
        val rendererFactory = p1.get<RendererFactory>()
        val effectsStore = p1.get<EffectsStore>()
        // Qualified. Several UiRequestContract definitions exist, so
        // "musicTrackProvider" selects this one.
        val musicStore = p1.get<UiRequestContract<TrackData, Fragment>>(named("musicTrackProvider"))
        val musicEditorConfig = p1.get<MusicEditorConfig>()
        val musicPlayer = p1.get<MusicPlayer>()
        val mediaMetadataSource = p1.get<MediaMetadataSource>()
        // The MediaTrack resolved here reaches the view model as voiceRecorder.
        val mediaTrackProvider = p1.get<MediaTrack>()
        val resolver = p1.get<MediaSizeResolver>()
        val vibrating = p1.get<Vibrating>()
        val editorApi = p1.get<EditorApi>()
        // Two DurationFormatter definitions are told apart only by these qualifiers. Swapping the
        // strings swaps the timeline and trimmer formatters.
        val timelineDurationFormatter = p1.get<DurationFormatter>(named("timelineDurationFormatter"))
        val musicTrimmerDurationFormatter = p1.get<DurationFormatter>(named("musicTrimmerDurationFormatter"))
        val musicEditorActionProvider = p1.get<MusicEditorActionProvider>()
        val trackValidator = p1.get<TrackValidator>()
        // The DraftManager is held as archiveSessionHandler but passed on as draftManager.
        val archiveSessionHandler = p1.get<DraftManager>()
        val equalizerFilter = p1.get<EqualizerFilter>()
        // EffectItemsController is passed as equalizerEffectsHandler, next to the EqualizerFilter
        // resolved above.
        val effectItemsHandler = p1.get<EffectItemsController>()
        val alertShower = p1.get<AlertShower>()
        val resolutionProvider = p1.get<ResolutionProvider>()
        // The ScaleMode comes from the definition named editorVideoScaleType and reaches the view
        // model as playerScaleType.
        val editorVideoScaleType = p1.get<ScaleMode>(named("editorVideoScaleType"))
        // Two distinct AspectRatioProvider types are used here. This app.media2 one goes to
        // aspectRatioProvider. The import-aliased app.editor one, resolved below, goes to
        // thumbAspectProvider, and the alias keeps the two names from clashing.
        val aspectRatioEffectsManager = p1.get<AspectRatioProvider>()
        val trackStore = p1.get<TrackStore>()
        val aspectRatioProvider = p1.get<EditorAspectRatioProvider>()
        val thumbCollectorRegistry = p1.get<ThumbCollectorRegistry>()
        // If the scope resolves TrackValidator to any other implementation, the cast in this call
        // throws ClassCastException and no view model is built.
        return MusicEditorViewModel(
            context = context,
            videoPlayerProvider = playerPool,
            maskRenderFactory = rendererFactory,
            effectRepository = effectsStore,
            mediaSizeResolver = resolver,
            mediaResolutionProvider = resolutionProvider,
            vibrationManager = vibrating,
            timelineDurationFormatter = timelineDurationFormatter,
            sessionHelper = editorApi,
            playerScaleType = editorVideoScaleType,
            aspectRatioProvider = aspectRatioEffectsManager,
            thumbAspectProvider = aspectRatioProvider,
            musicEditorConfig = musicEditorConfig,
            editMusicPlayer = musicPlayer,
            trimmerDurationFormatter = musicTrimmerDurationFormatter,
            actionsProvider = musicEditorActionProvider,
            // the bound TrackValidator is the project's TrackDataValidator
            trackDataValidator = trackValidator as TrackDataValidator,
            musicTrackProvider = musicStore,
            musicDataExtractor = mediaMetadataSource,
            voiceRecorder = mediaTrackProvider,
            draftManager = archiveSessionHandler,
            equalizer = equalizerFilter,
            equalizerEffectsHandler = effectItemsHandler,
            confirmationDialogProvider = alertShower,
            audioTrackHolder = trackStore,
            thumbCollectorsCache = thumbCollectorRegistry
        )
    }
}
