/*
 * Koin definition that hands out whatever the scope resolves for SessionFileProvider, aliased
 * EditorCacheFileProvider, under the CacheFileProvider type, rather than constructing an object
 * here.
 */
package app.di2

import app.export4.SessionFileProvider as EditorCacheFileProvider
import app.media.gallery.CacheFileProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SourceProviderDefinition : Function2<Scope, ParametersHolder, CacheFileProvider> {
    override operator fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): CacheFileProvider = scope.get<EditorCacheFileProvider>()
}
