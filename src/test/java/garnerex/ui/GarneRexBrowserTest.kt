/*
 * Runs the audio browser's view model against a local music server started for each test and
 * stopped after it. setUp adds Koin singles: an API config pointing at that server, a pass-through
 * network interceptor, a draft living in filesDir/draft, a real audio player and inert proxies for
 * the other collaborators. Each test takes the view model from Koin and, where needed, reports a
 * network through Robolectric's connectivity shadows. It then polls states with awaitState, which
 * advances the main looper's clock and sleeps so that the server and other threads can answer.
 * Downloads and library scans go to the draft directory.
 */
package garnerex.ui

import android.content.Context
import android.net.ConnectivityManager
import android.media.MediaFormat
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.belnoro.GarneRexLauncher
import app.editor2.ExoAudioPlayer
import app.media.gallery.EffectFilter
import app.media2.TrackPickerContract
import app.ui.UiRequestContract
import java.lang.ref.WeakReference
import org.robolectric.Robolectric
import app.R
import app.belnoro.TrackSource
import app.garnerex.ChosenItem
import app.garnerex.ContentData
import app.garnerex.GarneRexState
import app.garnerex.TallarelApiConfig
import app.garnerex.TrackResult
import app.media.MediaDurationReader
import app.media.gallery.AudioPlayer
import app.media.gallery.DraftManager
import app.media.gallery.SessionSerializer
import app.media.gallery.TrackStore
import app.media.gallery.TrackStoreImpl
import app.media.gallery.TrackValidator
import com.fenriro.sdk.core.data.Draft
import java.io.File
import java.time.Duration
import java.lang.reflect.Proxy
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities
import tallarel.LocalMusicServer

/**
 * The audio browser's view model, built by its Koin module, browses the local music server, has a
 * track generated and downloads it into the current draft.
 */
@RunWith(RobolectricTestRunner::class)
class GarneRexBrowserTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Created up front, because the draft handed out by the draft manager points here.
     */
    private val draftDir = File(context.filesDir, "draft").apply { mkdirs() }
    /**
     * Assigned in setUp before each test and stopped in tearDown.
     */
    private lateinit var server: LocalMusicServer

    /** Interfaces of other areas the browser needs but does not drive here: defaults only. */
    private inline fun <reified T> inert(crossinline answer: (String) -> Any? = { null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answer(method.name) ?: if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as T

    @Before
    fun setUp() {
        // The server is started with the key from the app's string resources; start() returns the
        // running server.
        server = LocalMusicServer(context.getString(R.string.tallarel_api_key)).start()
        // Only the directory matters in these tests; the other arguments are zeros or empty.
        val draft = Draft(0, 0L, Draft.Preview.empty(), draftDir, 0L, null)
        loadKoinModules(module {
            single {
                // Tracks are 1 s long and two are made per request, so a channel first lists Track
                // 1 and Track 2, and one load more brings the count to 4.
                TallarelApiConfig(
                    generatedTrackDurationSec = 1, generatedTracksAmount = 2,
                    baseUrl = server.baseUrl, connectionProbePort = server.port
                )
            }
            // Passes every request on unchanged, so calls to the local server are never held back
            // by a network check.
            single<Interceptor>(named("networkAvailabilityInterceptor")) { Interceptor { it.proceed(it.request()) } }
            // The draft manager answers getCurrentDraft with the draft above; other calls get the
            // proxy defaults.
            single<DraftManager> { inert { if (it == "getCurrentDraft") draft else null } }
            // A real player, so isPlaying reflects whether the preview actually started.
            single<AudioPlayer> { ExoAudioPlayer(context) }
            single<TrackValidator> { inert() }
            single<TrackStore> { TrackStoreImpl(inert<SessionSerializer>()) }
            single(named("audioDurationExtractor")) { MediaDurationReader(false) }
        })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls up to 200 times. Each round moves the main looper on by 50 ms, checks the current
     * state and then sleeps 50 ms of real time, for about 10 s in total. It returns the first
     * state that passes the test.
     */
    private fun GarneRexViewModel.awaitState(test: (GarneRexState) -> Boolean): GarneRexState {
        repeat(200) {
            // Main-thread delays (the search debounce) run as the looper's clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Returns from awaitState itself as soon as the current state passes.
            getTypeState().value?.takeIf(test)?.let { return it }
            // idleFor only moves the main looper, so the real sleep lets server and background
            // work progress.
            Thread.sleep(50)
        }
        // The failure message includes the last state seen, to show how far the browser got.
        throw AssertionError("state not reached: ${getTypeState().value}")
    }

    /**
     * Casts without checking, so it is called only on states already checked to be a Success.
     */
    private fun GarneRexState.items() = (loadingStatus as TrackResult.Success).trackList

    /** The device reports a network; the connection probe reaches the local server through it. */
    private fun GarneRexViewModel.connect() {
        // An observer is attached so the connection state's LiveData is active while the tests
        // read it.
        getConnectionState().observeForever { }
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = ShadowNetwork.newInstance(7)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // The network is reported with internet capability, so it counts as connected.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Each callback registered so far is told the network is available, as if it had just come
        // up.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
    }

    @Test
    fun browsesCategoriesHasTracksMadeAndDownloadsOneIntoTheDraft() {
        // The view model is built by its Koin module from the singles registered in setUp.
        val viewModel = getKoin().get<GarneRexViewModel>()
        viewModel.connect()

        // The first successful state holds the top-level categories.
        val groups = viewModel.awaitState { it.loadingStatus is TrackResult.Success }.items()
        assertEquals(listOf("Calm", "Energetic", "Workout"),
            groups.map { (it as ChosenItem.CategoryItem).trackCategory.title })

        // A search narrows the list after its debounce.
        viewModel.onSearchQueryChanged("ENERG")
        // The query is stored at once but the list follows later, so the wait checks both the
        // query and a single match. Lower-case "Energetic" matches "ENERG".
        val found = viewModel.awaitState { it.query == "ENERG" && it.loadingStatus is TrackResult.Success && it.items().size == 1 }
        assertEquals("Energetic", (found.items()[0] as ChosenItem.CategoryItem).trackCategory.title)
        viewModel.onSearchQueryChanged("")
        // Clearing the query brings all three categories back.
        viewModel.awaitState { it.query == "" && it.loadingStatus is TrackResult.Success && it.items().size == 3 }

        // groups[0] is Calm, whose channels are Ambient and Piano.
        viewModel.onCategorySelected(groups[0] as ChosenItem.CategoryItem)
        val channels = viewModel.awaitState {
            (it.contentData as? ContentData.CategoriesData)?.category != null && it.loadingStatus is TrackResult.Success
        }.items()
        assertEquals(listOf("Ambient", "Piano"), channels.map { (it as ChosenItem.CategoryItem).trackCategory.title })

        // The channel is opened only once the connection state has reported true.
        viewModel.awaitState { viewModel.getConnectionState().value == true }
        viewModel.onCategorySelected(channels[0] as ChosenItem.CategoryItem)
        val tracks = viewModel.awaitState {
            it.contentData is ContentData.TracksData && it.loadingStatus is TrackResult.Success
        }.items().map { it as ChosenItem.TrackItem }
        assertEquals(listOf("Track 1", "Track 2"), tracks.map { it.track.title })

        // Load more has the server make further tracks, appended to the list; a second tap while they
        // are made is ignored.
        viewModel.onLoadMore()
        viewModel.onLoadMore()
        // Two more generated tracks make four, the last one titled Track 4.
        val more = viewModel.awaitState { it.loadingStatus is TrackResult.Success && it.items().size == 4 }.items()
        assertEquals("Track 4", (more[3] as ChosenItem.TrackItem).track.title)

        // A tap plays the track as a preview and marks it playing.
        viewModel.onTrackPlayRequest(more[0] as ChosenItem.TrackItem)
        val playing = viewModel.awaitState { it.selectedTrack != null }
        // Only the tapped track is flagged as playing.
        assertEquals(listOf(true, false, false, false), playing.items().map { (it as ChosenItem.TrackItem).isPlaying })
        // The check ignores the state and waits for the audio player from Koin to report playing.
        // more[0] is the same track as tracks[0].
        assertTrue(viewModel.awaitState { getKoin().get<AudioPlayer>().isPlaying }.selectedTrack == tracks[0].track)

        // Sets the second track of the Ambient channel as the chosen one.
        viewModel.onTrackSet(tracks[1])
        val downloaded = viewModel.awaitState { it.downloadedTrack != null }.downloadedTrack!!
        assertEquals(TrackSource.LOCAL, downloaded.source)
        // The file name is the channel title, an underscore and the track title, plus .wav:
        // Ambient_Track 2.wav.
        val file = File(draftDir, "Ambient_Track 2.wav")
        assertEquals(file.toURI().path, downloaded.uri.path)
        // A WAV file starts with the bytes RIFF, so the download wrote a WAV file.
        assertEquals("RIFF", file.readBytes().copyOfRange(0, 4).decodeToString())
    }

    @Test
    fun aRetryInsideAChannelReloadsItInPlace() {
        val viewModel = getKoin().get<GarneRexViewModel>()
        viewModel.connect()
        val groups = viewModel.awaitState { it.loadingStatus is TrackResult.Success }.items()
        viewModel.onCategorySelected(groups[0] as ChosenItem.CategoryItem)
        val channels = viewModel.awaitState {
            (it.contentData as? ContentData.CategoriesData)?.category != null && it.loadingStatus is TrackResult.Success
        }.items()
        viewModel.awaitState { viewModel.getConnectionState().value == true }
        viewModel.onCategorySelected(channels[0] as ChosenItem.CategoryItem)
        val tracks = viewModel.awaitState { it.contentData is ContentData.TracksData && it.loadingStatus is TrackResult.Success }

        viewModel.onRetryLoad()
        // The identity check makes sure the state found is a new one produced by the retry.
        viewModel.awaitState { it !== tracks && it.contentData is ContentData.TracksData && it.loadingStatus is TrackResult.Success }

        // One step back leads to the channels, not to a second copy of the channel.
        viewModel.onBack()
        // Back leads to Calm's channel list.
        viewModel.awaitState { (it.contentData as? ContentData.CategoriesData)?.category?.title == "Calm" && it.loadingStatus is TrackResult.Success }
    }

    @Test
    fun aRetryAfterMoreEventsThanTheHistoryHoldsLoadsTheCategoriesAgain() {
        val viewModel = getKoin().get<GarneRexViewModel>()
        // No network is reported here; the categories load without one.
        viewModel.awaitState { it.loadingStatus is TrackResult.Success }
        // Twelve searches push the first load out of the browser's ten-event history.
        repeat(6) {
            // The two queries alternate, so each of the twelve calls changes the query. Each one
            // is awaited to its single matching category before the next.
            for (query in listOf("CALM", "WORKOUT")) {
                viewModel.onSearchQueryChanged(query)
                // the query is stored at once; the list follows after the debounce
                viewModel.awaitState { it.query == query && (it.loadingStatus as? TrackResult.Success)?.trackList?.singleOrNull()
                    ?.let { item -> (item as ChosenItem.CategoryItem).trackCategory.title.equals(query, ignoreCase = true) } == true }
            }
        }

        viewModel.onRetryLoad()

        // The retry reloads the full list of three categories.
        viewModel.awaitState { it.loadingStatus is TrackResult.Success && it.items().size == 3 }
    }

    @Test
    fun theLauncherOpensNoBrowserWithoutALicence() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        val launcher = GarneRexLauncher()
        // A track-picking request with a 1000L argument, cast to the UI variant whose intent the
        // launcher takes.
        val request = launcher.createRequest(activity, TrackPickerContract.createArgs(EffectFilter.TRACK, null, 1000L))
            as UiRequestContract.RequestResult.RequestUi
        // The licence stand-in refuses every token, so no licence is known and the launcher stops.
        assertThrows(IllegalArgumentException::class.java) {
            // The launch throws before any sheet is shown.
            launcher.launch(WeakReference(host), request.intent) { }
        }
        // No bottom sheet was added under its tag.
        assertNull(activity.supportFragmentManager.findFragmentByTag("GarneRexBottomSheet"))
    }

    @Test
    fun theLibraryListsAudioFilesOfTheDraft() {
        // 64 zero bytes; the registered extractor track, not the content, decides that this is
        // audio.
        val file = File(draftDir, "voice.wav").apply { writeBytes(ByteArray(64)) }
        // 8000 Hz mono raw audio. KEY_DURATION is in microseconds, so 2,000,000 is 2 s.
        val format = MediaFormat.createAudioFormat("audio/raw", 8000, 1)
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L)
        // The extractor shadow reports this format for the file's path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, ByteArray(0))
        // A non-audio file in the same directory, which the listing must leave out.
        File(draftDir, "notes.txt").writeText("not audio")

        val viewModel = getKoin().get<GarneRexViewModel>()
        // The library is opened from the screen once its first list is shown.
        viewModel.awaitState { it.loadingStatus is TrackResult.Success }
        viewModel.onOpenLocal()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits for a loading event whose content is true; peekContent reads it without consuming
        // it.
        viewModel.awaitState { viewModel.getLoadingEvents().value?.peekContent() == true }
        // The screen asks for the audio permission, then loads the library.
        viewModel.requestRetry()
        val tracks = viewModel.awaitState {
            // The library shows with EmptyData as content and a non-empty success list.
            it.contentData == ContentData.EmptyData && (it.loadingStatus as? TrackResult.Success)?.trackList?.isNotEmpty() == true
        }.items().map { (it as ChosenItem.TrackItem).track }
        // The title is the file name without its extension.
        assertEquals(listOf("voice"), tracks.map { it.title })
        // 2,000,000 µs from the format becomes 2000 ms.
        assertEquals(2000L, tracks[0].durationMs)
        assertEquals(TrackSource.LOCAL, tracks[0].source)
    }
}
