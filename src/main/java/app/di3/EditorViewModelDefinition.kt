/*
 * Assembles a CameraViewModel, taking one value from the caller at injection time and resolving
 * every other argument from the Koin scope, so each of those types needs a registered definition.
 * Three types are looked up by qualifier to choose between several registrations of the same type:
 * UiRequestContract under "musicTrackProvider" and "mediaDataProvider", UriValidator under
 * "videoDataValidator", and MediaDurationReader under the video and audio extractor names.
 * EditorConfig is resolved twice, once for supportsTrimRecordedVideo and once for maxMediaSources.
 * The lookups run in the order they are written.
 */
package app.di3

import app.alert.AlertShower
import app.camera.SdkManagerProvider
import app.common.MuteMicConfig
import app.dialog.ResetDialogProvider
import app.editor2.EditorConfig
import app.media.MediaDurationReader
import app.media.gallery.AudioPlayer
import app.media.gallery.LatestUriSource
import app.media.gallery.MusicPlaybackParams
import app.media.gallery.TrackDataValidator
import app.media.gallery.TrackStore
import app.media.gallery.UriValidator
import app.media2.AspectRatioProvider
import app.media2.MediaSaver
import app.pip.PictureInPictureSourceParams
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.ui.UiRequestContract
import camera.CameraArEffectHandler
import camera.CameraConfig
import camera.CameraFacingController
import camera.CameraFeatureProvider
import camera.CheckableThumbsHolder
import camera.EffectSetProvider
import camera.PipLayoutProvider
import camera.RecordingSession
import camera.TimerButtonBinder
import camera.TimerStateProvider
import camera.viewmodel.CameraViewModel
import gallery.GalleryProvider
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The first injection parameter must be a PictureInPictureSourceParams. elementAt(0, ...) reads it
 * by position, so if the parameter is missing or has another type, creation fails.
 */
val EditorViewModelDefinition = { scope: Scope, it: ParametersHolder ->
    CameraViewModel(
        pipSourceParams = it.elementAt(0, PictureInPictureSourceParams::class),
        arEffectHandler = scope.get(CameraArEffectHandler::class, null, null),
        recordingSession = scope.get(RecordingSession::class, null, null),
        audioPlayer = scope.get(AudioPlayer::class, null, null),
        latestUriSource = scope.get(LatestUriSource::class, null, null),
        cameraConfig = scope.get(CameraConfig::class, null, null),
        alertShower = scope.get(AlertShower::class, null, null),
        mediaSaver = scope.get(MediaSaver::class, null, null),
        mediaSizeResolver = scope.get(MediaSizeResolver::class, null, null),
        cameraFeatureProvider = scope.get(CameraFeatureProvider::class, null, null),
        hardwareClassProvider = scope.get(HardwareClassProvider::class, null, null),
        musicTrackProvider = scope.get(UiRequestContract::class, named("musicTrackProvider"), null),
        trackDataValidator = scope.get(TrackDataValidator::class, null, null),
        musicPlaybackParams = scope.get(MusicPlaybackParams::class, null, null),
        timerButtonBinder = scope.get(TimerButtonBinder::class, null, null),
        trackStore = scope.get(TrackStore::class, null, null),
        timerStateProvider = scope.get(TimerStateProvider::class, null, null),
        cameraFacingController = scope.get(CameraFacingController::class, null, null),
        supportsTrimRecordedVideo = scope.get<EditorConfig>(EditorConfig::class, null, null).supportsTrimRecordedVideo,
        checkableThumbsHolder = scope.get(CheckableThumbsHolder::class, null, null),
        videoDataValidator = scope.get(UriValidator::class, named("videoDataValidator"), null),
        application = scope.androidApplication(),
        pipLayoutProvider = scope.get(PipLayoutProvider::class, null, null),
        mediaDataProvider = scope.get(UiRequestContract::class, named("mediaDataProvider"), {
            // Passes true as the first parameter of the mediaDataProvider definition. The lambda
            // is evaluated only when Koin actually creates that instance, so an already cached
            // single does not see the value.
            parametersOf(true)
        }),
        maxMediaSources = scope.get<EditorConfig>(EditorConfig::class, null, null).maxMediaSources,
        galleryProvider = scope.get(GalleryProvider::class, null, null),
        muteMicConfig = scope.get(MuteMicConfig::class, null, null),
        resolutionProvider = scope.get(ResolutionProvider::class, null, null),
        videoDurationExtractor = scope.get(MediaDurationReader::class, named("videoDurationExtractor"), null),
        audioDurationExtractor = scope.get(MediaDurationReader::class, named("audioDurationExtractor"), null),
        aspectRatioProvider = scope.get(AspectRatioProvider::class, null, null),
        resetDialogProvider = scope.get(ResetDialogProvider::class, null, null),
        effectSetProvider = scope.get(EffectSetProvider::class, null, null),
        sdkManagerProvider = scope.get(SdkManagerProvider::class, null, null)
    )
}
