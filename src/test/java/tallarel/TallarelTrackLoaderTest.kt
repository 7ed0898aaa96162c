/*
 * Runs TallarelTrackLoader against a LocalMusicServer that is started fresh for each test and
 * keyed with the app's own API key string. The path goes from category groups to channels to
 * generated tracks, and then to the bytes of a downloaded file. It also checks that a wrong key, a
 * stopped server and a missing network each come back as a specific Result.Failure.
 */
package tallarel

import app.R
import app.belnoro.CategoryResponseMapper
import app.belnoro.TrackResponseMapper
import app.belnoro.TrackStatusMapper
import app.belnoro.TrackCategoryRepository
import app.belnoro.TrackSource
import app.garnerex.ApiException
import app.garnerex.ErrorMapper
import app.garnerex.Result
import app.garnerex.TallarelApiConfig
import app.media.gallery.EffectFilter
import app.media.gallery.SortOrder
import kotlinx.coroutines.runBlocking
import android.net.ConnectivityManager
import okhttp3.Interceptor
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TallarelTrackLoaderTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalMusicServer

    @Before
    fun startServer() {
        // The server field holds whatever start() returns, and stopServer stops that same object
        // after each test.
        server = LocalMusicServer(context.getString(R.string.tallarel_api_key)).start()
    }

    @After
    fun stopServer() = server.stop()

    private fun loader(): TallarelTrackLoader {
        // One-second tracks, two per request, all fetched from the local server; the first test
        // expects exactly two titles of 1000 ms each.
        val config = TallarelApiConfig(
            generatedTrackDurationSec = 1, generatedTracksAmount = 2, baseUrl = server.baseUrl
        )
        // One ErrorMapper instance is shared by the three response mappers and the loader.
        val parser = ErrorMapper()
        return TallarelTrackLoader(
            context,
            TallarelClient(Interceptor { it.proceed(it.request()) }, config),
            config,
            CategoryResponseMapper(parser, context),
            TrackResponseMapper(parser),
            TrackStatusMapper(parser),
            parser
        )
    }

    @Test
    fun browsesGroupsChannelsAndGeneratesTracksOfAChannel() = runBlocking {
        val loader = loader()
        val groups = (loader.loadCategories() as Result.Success).data
        assertEquals(listOf("Calm", "Energetic", "Workout"), groups.map { it.title })

        // Asks for the channels of the first group with the query "pia", which narrows the result
        // to Piano alone.
        val channels = (loader.loadCategories(groups[0], SortOrder.NONE, "pia") as Result.Success).data
        assertEquals(listOf("Piano"), channels.map { it.title })

        val tracks = (loader.loadTracks(channels[0], EffectFilter.ALL, SortOrder.NONE, "", 0, 0)
            as Result.Success).data
        assertEquals(listOf("Track 1", "Track 2"), tracks.map { it.title })
        assertTrue(tracks.all { it.source == TrackSource.REMOTE && it.durationMs == 1000L })

        // The generated file is served by the server and starts with a WAV header.
        val client = TallarelClient(Interceptor { it.proceed(it.request()) },
            TallarelApiConfig(baseUrl = server.baseUrl))
        val bytes = client.tallarelApi.downloadFile(tracks[0].uri.toString()).bytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        // A 44-byte header plus 8000 * 2 bytes of data, the size expected for the 1-second track
        // set in loader().
        assertEquals(44 + 8000 * 2, bytes.size)
    }

    @Test
    fun aWrongKeyIsReportedAsLicenceErrorAndAServerDownAsConnectionError() = runBlocking {
        // The replacement server also lands in the field, so the @After hook stops it as well.
        server.stop()
        server = LocalMusicServer("another-key").start()
        assertEquals(Result.Failure(ApiException.ApiLicenseWrongKey()), loader().loadCategories())

        // The loader is built while the server still runs, and only then is the server stopped.
        // The failure therefore comes from the request itself, not from building the loader.
        val loader = loader()
        server.stop()
        assertEquals(Result.Failure(ApiException.ConnectionError()), loader.loadCategories())
    }

    @Test
    fun withNoNetworkTheAppsLoaderReportsAConnectionError() = runBlocking {
        // Clearing the active network in Robolectric's ConnectivityManager shadow makes the device
        // look offline. The loader is taken from Koin under the name remoteTrackLoader, so this
        // checks the app's own wiring, not the one built by loader().
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val loader = getKoin().get<TrackCategoryRepository>(named("remoteTrackLoader"))
        assertEquals(Result.Failure(ApiException.ConnectionError()), loader.loadCategories())
    }
}
