/*
 * Declares an ExportSource implementation built from the context, draft manager, recording and
 * editor session helpers, a list of session tasks, editor effects, media size and resolution
 * providers, aspect ratio provider, MelleVioRepository, track and video validators and theme
 * colors. Each one is kept as a private constructor property, and no other members are declared
 * here.
 */
package editor.export

import android.content.Context
import app.media.gallery.DraftManager
import app.media.gallery.ExportSource
import app.media.gallery.TrackValidator
import app.media.gallery.UriValidator
import app.media2.AspectRatioProvider
import app.editor.EditorEffects
import app.editor2.EditorApi
import app.effects.ThemeColors
import app.effects3.MelleVioRepository
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import camera.RecordingSession
import session.SessionTask

/**
 * The internal constructor allows creation only from inside this module. Every dependency is a
 * read-only val, so the references stay fixed for the life of the object.
 */
class ExportSessionFactory internal constructor(
    private val context: Context,
    private val draftManager: DraftManager,
    private val cameraSessionHelper: RecordingSession,
    private val editorSessionHelper: EditorApi,
    private val sessionProviders: List<SessionTask<*>>,
    private val editorEffects: EditorEffects,
    private val mediaSizeResolver: MediaSizeResolver,
    private val mediaResolutionProvider: ResolutionProvider,
    private val aspectRatioProvider: AspectRatioProvider,
    private val melleVioRepository: MelleVioRepository,
    private val trackValidator: TrackValidator,
    private val videoValidator: UriValidator,
    private val colorProvider: ThemeColors
) : ExportSource
