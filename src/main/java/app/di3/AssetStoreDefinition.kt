package app.di3

import android.app.Application
import app.media.gallery.AssetCacheStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Single definition for [AssetCacheStore], backed by the app's assets and cache directory.
 */
private object AssetStoreDefinition : (Scope, ParametersHolder) -> AssetCacheStore {
    override fun invoke(scope: Scope, params: ParametersHolder): AssetCacheStore {
        // Assets and cache directory come from the Application. Android may delete cacheDir
        // contents when storage runs low.
        val application = scope.get<Application>()
        val assets = application.assets
        val cache = application.cacheDir
        return AssetCacheStore(assets, cache)
    }
}
