/*
 * Registers Koin definitions that assemble GarneRexViewModel from two track repositories, a
 * downloader, a connectivity check, a duration formatter and a fixed source setting. Each single
 * is built once on first lookup and then shared, so the loaders, downloader and mappers all use
 * one TallarelClient and one ApiExceptionParser. Each factory builds a new object per lookup.
 * Definition order does not matter, because dependencies are looked up only when an instance is
 * created.
 */
package di

import android.content.Context
import app.garnerex.DeviceTrackLoader
import app.garnerex.DurationFormatter
import app.garnerex.ErrorMapper
import app.garnerex.FileDownloader
import app.garnerex.InternetConnectionManager
import app.garnerex.TallarelApiConfig
import app.garnerex.PlaybackControl
import garnerex.SourceProvider
import app.garnerex.SourceType
import com.fenriro.sdk.garnerex.domain.TrackCategory
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import com.fenriro.sdk.garnerex.tallarel.RequestTrackResponse
import com.fenriro.sdk.garnerex.tallarel.TrackStatusResponse
import app.belnoro.ApiExceptionParser
import app.belnoro.TallarelDownloadManager
import app.belnoro.CategoryResponseMapper
import app.belnoro.TrackResponseMapper
import app.belnoro.TrackStatusMapper
import app.belnoro.ResponseMapper
import app.belnoro.TrackCategoryRepository
import app.media.gallery.AudioPlayer
import app.media.gallery.DraftManager
import app.media.gallery.DurationFormatter as TimeFormatter
import app.media.gallery.TrackStore
import app.media.gallery.TrackValidator
import app.media.MediaDurationReader
import app.cache.TreeSearcher
import tallarel.TallarelClient
import tallarel.GenerateTrackTask
import tallarel.TallarelTrackLoader
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import garnerex.ui.GarneRexViewModel

/**
 * The companion object is empty, so the module is reached through an instance's module property.
 */
class GarneRexKoinModule {

    /**
     * Each GarneRexKoinModule instance builds its own Module object.
     */
    val module: Module = module {
        viewModel {
            // Dependencies are resolved in this order before the view model is built
            val remoteTrackLoader = get<TrackCategoryRepository>(named("remoteTrackLoader"))
            val localTrackLoader = get<TrackCategoryRepository>(named("localTrackLoader"))
            val audioPlayer = get<AudioPlayer>()
            val durationFormatter = get<TimeFormatter>(named("garneRexDurationFormatter"))
            val fileDownloader = get<FileDownloader>()
            val trackValidator = get<TrackValidator>()
            val trackStore = get<TrackStore>()
            val sourceType = get<SourceProvider>().sourceType
            val playbackControl = get<PlaybackControl>()
            // Arguments are positional, and their order differs from the lookups above. For
            // example, durationFormatter is fetched fourth but passed eighth, so a reorder must
            // follow the constructor.
            GarneRexViewModel(
                remoteTrackLoader,
                localTrackLoader,
                audioPlayer,
                fileDownloader,
                trackStore,
                playbackControl,
                trackValidator,
                durationFormatter,
                sourceType
            )
        }
        // A single download manager is shared by every view model that receives it.
        single<FileDownloader> {
            TallarelDownloadManager(
                get<TallarelClient>(),
                get<DraftManager>(),
                get<ApiExceptionParser>()
            )
        }
        // Because this is a factory, each view model gets a fresh InternetConnectionManager. Its
        // second argument is inferred from that constructor's parameter type.
        factory<PlaybackControl> { InternetConnectionManager(androidContext(), get()) }
        single<ApiExceptionParser> { ErrorMapper() }

        // Koin keys definitions by class and qualifier, so both TrackCategoryRepository
        // registrations need distinct names. Each name must match the lookup string exactly, or
        // resolution fails at runtime.
        single<TrackCategoryRepository>(named("remoteTrackLoader")) {
            // The three mappers share the erased ResponseMapper class, so only their qualifiers
            // tell them apart.
            TallarelTrackLoader(
                androidContext(),
                get<TallarelClient>(),
                get<TallarelApiConfig>(),
                get<ResponseMapper<GetPlayMusicResponse, TreeSearcher<TrackCategory>>>(named("getPlayMusic")),
                get<ResponseMapper<RequestTrackResponse, GenerateTrackTask>>(named("requestTrack")),
                get<ResponseMapper<TrackStatusResponse, List<GenerateTrackTask>>>(named("trackStatus")),
                get<ApiExceptionParser>()
            )
        }
        single<TrackCategoryRepository>(named("localTrackLoader")) {
            DeviceTrackLoader(
                androidContext(),
                get<DraftManager>(),
                get<MediaDurationReader>(named("audioDurationExtractor"))
            )
        }
        single {
            // The interceptor type is inferred from the TallarelClient constructor, and the
            // qualifier must match its registration.
            TallarelClient(get(named("networkAvailabilityInterceptor")), get())
        }
        // get<Context>() resolves the context supplied to Koin, which is the same one
        // androidContext() returns.
        single<ResponseMapper<GetPlayMusicResponse, TreeSearcher<TrackCategory>>>(named("getPlayMusic")) {
            CategoryResponseMapper(get<ApiExceptionParser>(), get<Context>())
        }
        single<ResponseMapper<RequestTrackResponse, GenerateTrackTask>>(named("requestTrack")) {
            TrackResponseMapper(get<ApiExceptionParser>())
        }
        single<ResponseMapper<TrackStatusResponse, List<GenerateTrackTask>>>(named("trackStatus")) {
            TrackStatusMapper(get<ApiExceptionParser>())
        }
        single { TallarelApiConfig() }
        // The alias is needed because the interface type and the DurationFormatter implementation
        // share a simple name. A new formatter is built per lookup.
        factory<TimeFormatter>(named("garneRexDurationFormatter")) { DurationFormatter() }
        single<SourceProvider> {
            // The view model reads sourceType once when it is created, and the value is always
            // REMOTE_LOCAL.
            object : SourceProvider {
                override val sourceType: SourceType = SourceType.REMOTE_LOCAL
            }
        }
    }

    companion object
}
