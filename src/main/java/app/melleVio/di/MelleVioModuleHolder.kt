/*
 * Registers in Koin the sources for AR effects: bundled assets, a local effects database, a remote
 * API behind a network check, and two repositories built on them. Every definition is resolved
 * lazily by type and optional name through get(), so the order in the block does not matter.
 * Lookups by name must match the strings given here exactly, or resolution fails at runtime. All
 * the coroutine components share the single dispatcher registered as "ioDispatcher".
 */
package app.melleVio.di

import android.content.Context
import android.net.ConnectivityManager
import app.alvevo.dao.EffectsLocalDataSource
import app.effects3.MelleVioRepository
import app.effects3.MelleVioRepositoryProvider
import app.effects3.BackendMelleVioRepository
import app.effects3.InternalMelleVioRepository
import app.media3.NetworkCheckInterceptor
import app.resources.BundleAssetPaths
import app.resources.PreviewPaths
import app.resources.ResourceManager
import assets.AssetEffectsProvider
import com.fenriro.sdk.alvevo.data.source.local.EffectsDatabase
import effects.remote.EffectsApiProvider
import effects.remote.EffectsRemoteDataSource
import effects.remote.StorageChecker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import okhttp3.Interceptor
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin definitions for AR effect sources. Only the internal repository is wired into
 * MelleVioRepositoryProvider; the backend one is built only if requested by name.
 */
class MelleVioModuleHolder {
    /**
     * Each holder instance builds its own module object, and its single definitions hold one
     * instance per Koin container that loads it.
     */
    val module = module {
        // Cloud URL is empty by default
        single<String>(named("melleVioCloudUrl")) { getProperty("melleVioCloudUrl", "") }

        // androidApplication() only works when Koin was started with an Android context; without
        // one it throws while this definition is being created.
        single<ResourceManager> { ResourceManager(androidApplication().assets, filesDir = androidApplication().filesDir) }

        single<BundleAssetPaths> {
            BundleAssetPaths()
        }

        single<PreviewPaths> {
            PreviewPaths()
        }

        single<AssetEffectsProvider> {
            AssetEffectsProvider(
                context = androidApplication(),
                resourceManager = get(),
                bundleAssetPaths = get(),
                ioDispatcher = get(named("ioDispatcher")),
            )
        }

        single<EffectsDatabase> {
            EffectsDatabase.create(androidApplication())
        }

        // Every component that takes a dispatcher gets it from here, so replacing this value
        // redirects all of their background work.
        single<CoroutineDispatcher>(named("ioDispatcher")) {
            Dispatchers.IO
        }

        // A factory, so each get() fetches the system service again instead of caching one
        // instance.
        factory<ConnectivityManager> {
            androidContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        // The StorageChecker bound below always throws NetworkUnavailableException when checked.
        single<Interceptor>(named("networkAvailabilityInterceptor")) {
            NetworkCheckInterceptor(
                connectivityManager = get(),
                exceptionProvider = get(),
            )
        }
        single<StorageChecker> {
            NoNetworkInterceptor()
        }
        single<EffectsApiProvider> {
            EffectsApiProvider(
                networkAvailabilityInterceptor = get(named("networkAvailabilityInterceptor")),
                isLoggingEnabled = false,
            )
        }
        single<EffectsRemoteDataSource> {
            EffectsRemoteDataSource(
                effectsApi = get<EffectsApiProvider>().effectsApi,
                melleVioCloudUrl = inject(named("melleVioCloudUrl")),
                melleVioResourceManager = get<ResourceManager>(),
                ioDispatcher = get(named("ioDispatcher")),
            )
        }
        single<EffectsLocalDataSource> {
            EffectsLocalDataSource(
                effectDao = get<EffectsDatabase>().effectDao(),
                ioDispatcher = get(named("ioDispatcher")),
            )
        }
        // This repository is built only when someone asks for it by this name, and building it
        // also builds the remote data source, the API provider and the network interceptor.
        single<MelleVioRepository>(named("backendMelleVioRepository")) {
            BackendMelleVioRepository(
                remoteDataSource = get(),
                localDataSource = get(),
                assetEffectsProvider = get(),
                effectsPreviewManager = get(),
                ioDispatcher = get(named("ioDispatcher")),
            )
        }
        single<MelleVioRepository>(named("internalMelleVioRepository")) {
            InternalMelleVioRepository(
                localDataSource = get(),
                assetEffectsProvider = get(),
                ioDispatcher = get(named("ioDispatcher")),
            )
        }
        // Created eagerly when the module is loaded
        single(createdAtStart = true) {
            // Because this is created at start, any failure to resolve the internal repository,
            // its database or its asset provider shows up when Koin starts, not on first use.
            MelleVioRepositoryProvider(
                melleVioRepository = get<MelleVioRepository>(named("internalMelleVioRepository")),
                ioDispatcher = get(named("ioDispatcher")),
            )
        }
    }
}
