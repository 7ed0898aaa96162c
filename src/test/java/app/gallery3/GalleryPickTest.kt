/*
 * Drives the image picker end to end on Robolectric. TestMediaStore is filled with real PNGs, and
 * the gallery is launched into PickerHostActivity through the app's mediaDataProvider contract.
 * Taps on the grid and on Next are then replayed until the picked uris reach the host's results.
 * Extra Koin bindings are loaded before each test and unloaded after it. Loading runs off the main
 * thread, so each step pumps the main looper and sleeps briefly (settle, idle) before the next
 * tap. The last test checks the rounded preview frame on its own by drawing it into a bitmap.
 */
package app.gallery3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.editor2.GlideImageLoader
import app.extensions.storagePermissions
import app.media.gallery.DefaultDurationFormatter
import app.media.gallery.DurationFormatter
import app.media.gallery.GalleryRepository
import app.media.gallery.UriBatchListener
import app.media.gallery.UriValidator
import app.media.gallery.ValidationResult
import app.media2.ImageLoader
import app.media2.MediaPickerContract
import app.media2.MediaRequestMode
import app.media2.Vibrating
import app.media2.VibratorHelper
import app.ui.UiRequestContract
import com.fenriro.sdk.core.media.MediaType
import com.fenriro.sdk.core.ui.widget.RoundedConstraintLayout
import com.fenriro.sdk.ve.media.ImageGalleryValidator
import gallery.GalleryProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration

/** Host screen of the picker, on the entry activity's layout: the gallery is placed in its galleryContainer and answers it. */
class PickerHostActivity : FragmentActivity(), UriBatchListener {
    /**
     * Holds every batch the gallery reports, in arrival order. The tests expect exactly one pair
     * after Next, so a second report or a missing one fails the equality check.
     */
    val results = mutableListOf<Pair<MediaRequestMode, List<Uri>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_creation)
    }

    override fun onUrisBatchSelected(type: MediaRequestMode, uris: List<Uri>) {
        results += type to uris
        // an empty normal pick acts as back, as VideoCreationActivity takes it
        if (type == MediaRequestMode.NORMAL && uris.isEmpty()) onBackPressed()
    }
}

/**
 * Native graphics mode makes Canvas drawing real, which the corner-clipping test reads back pixel
 * by pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryPickTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Replaced in setUp for each test, so every test starts from an empty store.
     */
    private lateinit var store: TestMediaStore

    // Bindings the gallery takes from the app's other modules (app/di, app/di2), not yet joined.
    private val otherModules = module {
        single<Long>(named("minVideoSourceDuration")) { 1000L }
        // Hands out the GalleryRepository the global Koin already holds. This module does not
        // define one, so that binding has to exist before GalleryProvider is resolved.
        single<GalleryProvider> { get<GalleryRepository>() }
        single<UriValidator>(named("imageDataValidator")) { ImageGalleryValidator(androidContext()) }
        // An image-only pick never validates a video.
        single<UriValidator>(named("videoDataValidator")) {
            object : UriValidator {
                override fun validate(uri: Uri?): ValidationResult = throw AssertionError("video validated: $uri")
            }
        }
        single<Vibrating> { VibratorHelper(androidContext()) }
        single<DurationFormatter>(named("galleryDurationFormatter")) { DefaultDurationFormatter() }
        // A parameterised factory: every lookup must pass the Fragment through parametersOf and
        // gets its own loader. Without the parameter, params.get throws.
        factory<ImageLoader> { params -> GlideImageLoader(fragment = params.get<Fragment>()) }
    }

    @Before
    fun setUp() {
        // Loaded before the store and the gallery exist, so the first injection already sees these
        // bindings.
        loadKoinModules(otherModules)
        store = TestMediaStore.install()
        // Grants every permission in storagePermissions up front, so the gallery starts with
        // access already held.
        shadowOf(app).grantPermissions(*storagePermissions)
        // The device's mime table, which Robolectric leaves empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
    }

    /**
     * Only this test's module is unloaded; the rest of the global Koin keeps running between
     * tests.
     */
    @After
    fun tearDown() = unloadKoinModules(otherModules)

    /** Runs the main looper (and lets the IO dispatcher work) until [done], or fails. */
    private fun settle(done: () -> Boolean) {
        // Runs up to 200 rounds of 50 ms looper time, 10 s in all, checking the condition after
        // each round. A 10 ms real sleep between rounds lets work on other threads post back.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("gallery did not settle")
    }

    /**
     * Runs ten rounds of 100 ms looper time (1 s) with 5 ms real sleeps, without a condition. It
     * is used after each tap so posted work and throttles finish before the next step.
     */
    private fun idle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }

    private fun openGallery(maxCount: Int, minCount: Int, mode: MediaRequestMode = MediaRequestMode.NORMAL): PickerHostActivity {
        // setup() takes the activity through create, start and resume, so its layout exists before
        // the gallery is launched.
        val host = Robolectric.buildActivity(PickerHostActivity::class.java).setup().get()
        val caller = Fragment()
        // commitNow attaches the caller at once. launch only gets it through a weak reference, so
        // it must be attached and still held when launch runs.
        host.supportFragmentManager.beginTransaction().add(caller, "caller").commitNow()
        // The trimmer's "add media" picker, as the app's Koin gives it
        val contract = GlobalContext.get().get<UiRequestContract<List<Uri>, Fragment>>(named("mediaDataProvider")) { parametersOf(false) }
        // Asks for images only, within the pick limits. The mode travels in the args and comes
        // back as the first half of each result pair.
        val args = MediaPickerContract.createArgs(mode, listOf(MediaType.Image), maxCount, minCount)
        // The cast fails the test at once if the contract answers with anything but a UI request.
        val request = contract.createRequest(host, args) as UiRequestContract.RequestResult.RequestUi
        // The callback is empty; the assertions read host.results, which onUrisBatchSelected
        // fills.
        contract.launch(WeakReference(caller), request.intent) {}
        return host
    }

    /**
     * Looked up afresh on each call, since the grid is null until the gallery is in the host.
     */
    private fun grid(host: PickerHostActivity) = host.findViewById<RecyclerView>(R.id.galleryRecyclerView)

    /** Waits until the grid shows [count] items, all validated as selectable. */
    private fun awaitItems(host: PickerHostActivity, count: Int) {
        settle {
            val rv = grid(host) ?: return@settle false
            // childCount counts laid-out views, so this holds only once exactly count rows are on
            // screen and each shows its select control.
            rv.childCount == count && (0 until count).all {
                rv.getChildAt(it).findViewById<View>(R.id.selectRadioBtnContainer).visibility == View.VISIBLE
            }
        }
        // Taps are throttled against the device clock, which here starts near zero.
        idle()
    }

    private fun tapItem(host: PickerHostActivity, position: Int) {
        // The !! needs the position to be bound and laid out, which awaitItems ensures for the
        // positions used here.
        grid(host).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun tapNext(host: PickerHostActivity) {
        host.findViewById<TextView>(R.id.galleryNextButtonView).performClick()
        idle()
    }

    @Test
    fun picksPhotosInTapOrderAndHandsTheirUrisToTheHost() {
        val dir = File(app.filesDir, "pics")
        // dateAdded sets the order. The grid lists newest first, so c (300) is at 0, b (200) at 1
        // and a (100) at 2.
        val a = store.addPicture(dir, "a.png", "Camera", dateAdded = 100)
        store.addPicture(dir, "b.png", "Camera", dateAdded = 200)
        val c = store.addPicture(dir, "c.png", "Screens", dateAdded = 300)

        val host = openGallery(maxCount = 2, minCount = 1)
        awaitItems(host, 3)
        // newest first: c, b, a
        tapItem(host, 0)
        tapItem(host, 2)
        assertEquals("2 photos selected", host.findViewById<TextView>(R.id.galleryCounterView).text.toString())
        tapNext(host)

        // The uris come in tap order, not grid order: c was tapped first, then a.
        assertEquals(listOf(MediaRequestMode.NORMAL to listOf(c, a)), host.results)
    }

    @Test
    fun selectionStopsAtTheMaximumAndNextWaitsForTheMinimum() {
        val dir = File(app.filesDir, "pics")
        val a = store.addPicture(dir, "a.png", "Camera", dateAdded = 100)
        val b = store.addPicture(dir, "b.png", "Camera", dateAdded = 200)
        store.addPicture(dir, "c.png", "Camera", dateAdded = 300)

        val host = openGallery(maxCount = 2, minCount = 2)
        awaitItems(host, 3)
        // Position 1 is b. One pick against a minimum of 2 makes Next refuse with a toast and
        // report nothing.
        tapItem(host, 1)
        tapNext(host)
        assertEquals("Select at least 2 items", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), host.results)

        tapItem(host, 2)
        // With b and a already picked, this third tap exceeds the maximum of 2 and is refused. c
        // stays out, and the result is b then a.
        tapItem(host, 0)
        assertEquals("You can select up to 2 items", ShadowToast.getTextOfLatestToast())
        tapNext(host)
        assertEquals(listOf(MediaRequestMode.NORMAL to listOf(b, a)), host.results)
    }

    @Test
    fun previewSelectsTheLongPressedPhoto() {
        val dir = File(app.filesDir, "pics")
        store.addPicture(dir, "a.png", "Camera", dateAdded = 100)
        val b = store.addPicture(dir, "b.png", "Camera", dateAdded = 200)

        val host = openGallery(maxCount = 2, minCount = 1)
        awaitItems(host, 2)
        // Long-presses position 0 (b, the newer photo), then waits for the u view to appear before
        // its text is read.
        grid(host).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        settle { host.findViewById<TextView>(R.id.u) != null }
        assertEquals("Select", host.findViewById<TextView>(R.id.u).text.toString())

        // Tapping it picks b; Next is only tapped once u has left the hierarchy.
        host.findViewById<TextView>(R.id.u).performClick()
        // The preview closes after its exit animation; Next waits for that.
        settle { host.findViewById<TextView>(R.id.u) == null }
        tapNext(host)
        assertEquals(listOf(MediaRequestMode.NORMAL to listOf(b)), host.results)
    }

    @Test
    fun featureBackgroundPicksFromTheCachedGalleryList() {
        val dir = File(app.filesDir, "pics")
        store.addPicture(dir, "a.png", "Camera", dateAdded = 100)
        val b = store.addPicture(dir, "b.png", "Walls", dateAdded = 200)

        // Same flow in FEATURE_BACKGROUND mode, which comes back as the mode of the result pair.
        // Position 0 is b, the newer of the two.
        val host = openGallery(maxCount = 1, minCount = 1, mode = MediaRequestMode.FEATURE_BACKGROUND)
        awaitItems(host, 2)
        tapItem(host, 0)
        tapNext(host)
        assertEquals(listOf(MediaRequestMode.FEATURE_BACKGROUND to listOf(b)), host.results)
    }

    @Test
    fun previewFrameClipsItsCornersToARadiusSetAfterLayout() {
        // Inflated without a parent and laid out by hand at exactly 100 by 100 px, so no window is
        // needed.
        val frame = LayoutInflater.from(app).inflate(R.layout.c, null).findViewById<RoundedConstraintLayout>(R.id.w)
        frame.findViewById<View>(R.id.x).setBackgroundColor(Color.BLUE)
        val size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        frame.measure(size, size)
        frame.layout(0, 0, 100, 100)

        // The radius is set after layout, so the clip has to follow a change made to an already
        // laid-out view.
        frame.cornerRadius = 40
        val shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(shot))
        // (0, 0) lies about 57 px from the corner arc's centre at (40, 40), outside the 40 px
        // radius, so it stays transparent. The centre lies inside and shows the blue child.
        assertEquals(Color.TRANSPARENT, shot.getPixel(0, 0))
        assertEquals(Color.BLUE, shot.getPixel(50, 50))
    }
}
