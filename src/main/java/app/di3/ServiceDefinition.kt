/*
 * Builds a DraftsHelperImpl from the Android context and the scope's DraftManager, the same type
 * the SessionManager definition also resolves.
 */
package app.di3

import app.draft.DraftsHelperImpl
import app.media.gallery.DraftManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val ServiceDefinition = { scope: Scope, it: ParametersHolder ->
    DraftsHelperImpl(scope.androidContext(), scope.get(DraftManager::class, null, null))
}
