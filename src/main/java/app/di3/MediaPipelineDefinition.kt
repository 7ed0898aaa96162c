/*
 * Builds a SessionManager from the Android context and seven scope-resolved services, among them
 * two view models, the recording session, the cache file provider, the session controller, the
 * editor API and the draft manager.
 */
package app.di3

import app.draft.SessionManager
import app.editor2.EditorApi
import app.media.gallery.CacheFileProvider
import app.media.gallery.DraftManager
import app.session.SessionController
import app.galdenor.session.AspectSettingsViewModel
import app.galdenor.session.MusicEffectsViewModel
import camera.RecordingSession
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The arguments are positional, so their order must match the SessionManager constructor, and any
 * type without a definition makes creation throw.
 */
val MediaPipelineDefinition = { scope: Scope, it: ParametersHolder ->
    SessionManager(scope.get(RecordingSession::class, null, null), scope.get(CacheFileProvider::class, null, null), scope.get(MusicEffectsViewModel::class, null, null), scope.get(AspectSettingsViewModel::class, null, null), scope.get(SessionController::class, null, null), scope.get(EditorApi::class, null, null), scope.androidContext(), scope.get(DraftManager::class, null, null))
}
