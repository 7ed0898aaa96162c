/*
 * Assembles the RecordingSession as a CameraSessionHelper. Invoke pulls ten dependencies from the
 * Koin scope, including the Android context and one qualified duration reader, and passes them to
 * the constructor by name. The parameters holder is not read. Each lookup fails if no matching
 * definition is registered.
 */
package app.di3

import app.editor2.EditorApi
import app.media.MediaDurationReader
import app.media.MediaFileNameHelper
import app.media.gallery.DraftManager
import app.media.gallery.SessionSerializer
import app.media.gallery.TrackStore
import app.media2.AspectRatioProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import camera.CameraSessionHelper
import camera.RecordingSession
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object EditorDependenciesDefinition : Function2<Scope, ParametersHolder, RecordingSession> {
    override fun invoke(p1: Scope, p2: ParametersHolder): RecordingSession {
        // This EditorApi is passed below as lastSessionProvider, so that argument receives the
        // editor API instance.
        val editorApi = p1.get<EditorApi>()
        val draftManager = p1.get<DraftManager>()
        val mediaFileNameHelper = p1.get<MediaFileNameHelper>()
        val trackStore = p1.get<TrackStore>()
        val mediaSizeResolver = p1.get<MediaSizeResolver>()
        // androidContext() works only if Koin was started with an Android context.
        val context = p1.androidContext()
        val resolutionProvider = p1.get<ResolutionProvider>()
        val sessionSerializer = p1.get<SessionSerializer>()
        // Only the definition registered under exactly this name matches; a lookup without the
        // qualifier would not pick this one.
        val mediaDurationReader = p1.get<MediaDurationReader>(named("videoDurationExtractor"))
        val aspectRatioProvider = p1.get<AspectRatioProvider>()

        // The arguments are named, so their order here does not matter. The local names differ
        // from some parameters: trackStore becomes audioTrackHolder, and resolutionProvider
        // becomes mediaResolutionProvider.
        return CameraSessionHelper(
            draftManager = draftManager,
            mediaFileNameHelper = mediaFileNameHelper,
            lastSessionProvider = editorApi,
            audioTrackHolder = trackStore,
            mediaSizeResolver = mediaSizeResolver,
            mediaResolutionProvider = resolutionProvider,
            sessionSerializer = sessionSerializer,
            context = context,
            videoDurationExtractor = mediaDurationReader,
            aspectRatioProvider = aspectRatioProvider,
        )
    }
}
