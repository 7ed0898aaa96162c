/*
 * Wraps the scope's CacheFileProvider in a SessionController, and each run of this definition
 * constructs a new one.
 */
package app.di3

import app.media.gallery.CacheFileProvider
import app.session.SessionController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val SingleWrapperDefinition = { scope: Scope, it: ParametersHolder ->
    SessionController(scope.get(CacheFileProvider::class, null, null))
}
