/*
 * Builds DraftManager as a DraftManagerImpl over the application's files directory. It resolves
 * the URI helper, GIF maker and context right away, but passes the recording and editor sessions
 * as Lazy handles.
 */
package app.di3

import android.app.Application
import camera.RecordingSession
import app.draft.DraftManagerImpl
import app.editor2.EditorApi
import app.media.gallery.DraftManager
import app.media.gallery.UriHelper
import app.audio.decode.GifMaker
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [DraftManager].
 * RecordingSession and EditorApi are resolved lazily.
 */
internal object FileStoreDefinition : (Scope, ParametersHolder) -> DraftManager {
    override fun invoke(scope: Scope, params: ParametersHolder): DraftManager {
        val filesDir = scope.get<Application>().applicationContext.filesDir
        val uriHelper = scope.get<UriHelper>()
        // Wrapped in lazy so these lookups run only when DraftManagerImpl first reads the value,
        // not while this definition resolves; each lambda keeps the scope and resolves from it at
        // that later time.
        val recordingSession = lazy { scope.get<RecordingSession>() }
        val editorApi = lazy { scope.get<EditorApi>() }
        val gifMaker = scope.get<GifMaker>()
        // androidContext throws if no Android context was registered with Koin.
        val context = scope.androidContext()
        
        return DraftManagerImpl(
            filesDir,
            uriHelper = uriHelper,
            cameraSessionHelper = recordingSession,
            editorSessionHelper = editorApi,
            gifMaker = gifMaker,
            context = context
        )
    }
}
