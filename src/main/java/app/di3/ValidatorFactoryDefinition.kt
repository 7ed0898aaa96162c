/*
 * Builds the ExportSession by choosing its implementation from the resolved ExportFormat: FOLDER
 * yields an ExportSessionProvider and ZIP an ExportSessionFactory. Both receive the same
 * collaborators from the Koin scope. They also share a list of three SessionTask objects that is
 * built once, before the choice. The parameters holder is not read.
 */
package app.di3

import app.editor.EditorEffects
import app.media.gallery.DraftManager
import app.media.gallery.ExportSession
import app.media.gallery.TrackValidator
import app.media.gallery.UriValidator
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.effects3.MelleVioRepositoryProvider
import app.media2.AspectRatioProvider
import app.editor2.EditorApi
import app.galdenor.session.AspectSettingsViewModel
import app.galdenor.session.MusicEffectsViewModel
import app.session.SessionController
import editor.export.ExportFormat
import editor.export.ExportSessionFactory
import editor.export.ExportSessionProvider
import camera.RecordingSession
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import session.SessionTask

object ValidatorFactoryDefinition : Function2<Scope, ParametersHolder, ExportSession> {

    override fun invoke(p1: Scope, p2: ParametersHolder): ExportSession {
        // All three lookups run on every invoke before the format is known, so each must resolve
        // even though only one branch is taken. The list order is controller, then aspect
        // settings, then music effects.
        val tasks = listOf<SessionTask>(
            p1.get<SessionController>(),
            p1.get<AspectSettingsViewModel>(),
            p1.get<MusicEffectsViewModel>()
        )
        val format = p1.get<ExportFormat>()
        // The when is an expression over the enum with no else, so adding an ExportFormat constant
        // stops compilation until it gets a branch here.
        return when (format) {
            // musicPlaybackParams uses the scope's get() with its type inferred from the
            // constructor parameter, so no type is written. MelleVioRepositoryProvider is resolved
            // and provide() is called each time a session is built.
            ExportFormat.FOLDER -> ExportSessionProvider(
                context = p1.androidContext(),
                draftManager = p1.get<DraftManager>(),
                session = p1.get<RecordingSession>(),
                editorApi = p1.get<EditorApi>(),
                sessionTasks = tasks,
                editorEffects = p1.get<EditorEffects>(),
                mediaSizeResolver = p1.get<MediaSizeResolver>(),
                resolutionProvider = p1.get<ResolutionProvider>(),
                aspectRatioProvider = p1.get<AspectRatioProvider>(),
                musicPlaybackParams = p1.get(),
                trackValidator = p1.get<TrackValidator>(),
                uriValidator = p1.get<UriValidator>(named("videoDataValidator")),
                melleVioRepository = p1.get<MelleVioRepositoryProvider>().provide()
            )

            // This branch passes the same named arguments as the FOLDER branch; when adding a
            // dependency, keep the two argument lists aligned.
            ExportFormat.ZIP -> ExportSessionFactory(
                context = p1.androidContext(),
                draftManager = p1.get<DraftManager>(),
                session = p1.get<RecordingSession>(),
                editorApi = p1.get<EditorApi>(),
                sessionTasks = tasks,
                editorEffects = p1.get<EditorEffects>(),
                mediaSizeResolver = p1.get<MediaSizeResolver>(),
                resolutionProvider = p1.get<ResolutionProvider>(),
                aspectRatioProvider = p1.get<AspectRatioProvider>(),
                musicPlaybackParams = p1.get(),
                trackValidator = p1.get<TrackValidator>(),
                uriValidator = p1.get<UriValidator>(named("videoDataValidator")),
                melleVioRepository = p1.get<MelleVioRepositoryProvider>().provide()
            )
        }
    }
}
