/*
 * Drives the object editor in Robolectric through a host activity. The host puts fragments into
 * one container and only records which effect types it is asked to apply. The object editor's view
 * model is built by hand from Koin bindings, a player that never gets ready and a size resolver
 * chosen per test. It is then registered with Koin, so the launched fragment receives the very
 * instance the test holds. Tests act through that view model, clicks and dispatched touches, and
 * wait on the main looper with awaitMain. They read results from views, live data, the session
 * file and the export config, and Koin is stopped after each test.
 */
package fennenor.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.ParcelUuid
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.alert.EditorAlertShower
import app.editor.DefaultAspectRatioProvider
import app.editor.StickerParams
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.editor2.ConfigHolder
import app.editor2.EditorConfig
import app.editor2.EffectEditorLauncher
import app.editor2.EffectRemoteSource
import app.editor2.SessionJsonSerializer
import app.effects.EffectActions
import app.effects.TextOverlayListener
import app.media.gallery.createDurationFormatter
import app.media2.VibratorHelper
import app.media2.ViewMode
import app.render.MediaSizeResolver
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import editor.EditorFragment
import editor.EditorViewModel
import editor.awaitMain
import editor.editorTestModule
import editor.unreadyPlayerModule
import fennenor.FenneNorEditorLauncher
import objecteditor.ObjectEditorConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import resources.EditorIds
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

/** The object (sticker/text) timeline editor: opened by its launcher behind the licence gate; its bottom bar and texts, lines, saving and restoring. */
@RunWith(RobolectricTestRunner::class)
class ObjectTimelineTest {

    /**
     * Gives the editor fragments a container with the id they are added to. It implements
     * EffectActions so that pickers open inside that container.
     */
    class Host : FragmentActivity(), EffectActions {
        /**
         * Filled in call order by applyEffect, so a test can assert which effect type a bar button
         * asked for.
         */
        val applied = mutableListOf<KClass<out FenneNor>>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The app theme is set before super.onCreate and setContentView, so every layout
            // inflated afterwards resolves the app's theme attributes.
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }
        /**
         * commitNow adds the picker synchronously, so its fragment is in the manager as soon as
         * this returns.
         */
        override fun showEffectPicker(fragment: Fragment, tag: String) {
            supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer, fragment, tag).commitNow()
        }
        /**
         * Only the type is kept; the effect instance passed along is dropped.
         */
        override fun applyEffect(type: KClass<out FenneNor>, effect: FenneNor?) { applied += type }
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * A dynamic proxy answers every interface call by method name alone and ignores the arguments.
     * A lambda that returns a constant therefore answers every method with it, as the size
     * resolvers here do with one Size.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    @After
    fun tearDown() = stopKoin()

    // The preview size is licensed (the screen test shows the refusal); the rule tests size the video themselves.
    private fun objectViewModel(sizes: MediaSizeResolver = GlobalContext.get().get()): FenneNorEditorViewModel {
        val koin = GlobalContext.get()
        // isReady and isSizeSupported answer false and every other call answers null, so the
        // pool's player never reaches playback.
        val notReady = proxy<VideoPlayer> { if (it == "isReady" || it == "isSizeSupported") false else null }
        // All arguments taken with koin.get() are resolved by type from the running context. The
        // player pool, the size resolver and the plain defaults are passed in directly, and the
        // remote effect source answers null to every call.
        return FenneNorEditorViewModel(
            ctx, PlayerPool(VideoPlayerFactory { notReady }), koin.get(), koin.get(), sizes, VibratorHelper(ctx),
            createDurationFormatter(), koin.get(), koin.get(), ScaleMode.CENTER_INSIDE, app.media2.DefaultAspectRatioProvider(),
            DefaultAspectRatioProvider(), EditorConfig(), koin.get(), ObjectEditorConfig(),
            proxy<EffectRemoteSource> { null }, EditorAlertShower(), ThumbCollectorRegistry(ctx)
        )
    }

    /**
     * A 5 s gallery clip at speed 1, used as the main editor's only range and again in the export.
     */
    private val clip = VideoRecordRange(durationMs = 5_000, speed = 1f, sourceUri = Uri.parse("file:///clip.mp4"), type = ViewMode.GALLERY, pipApplied = false)

    /** The main editor, past its licensed preview player (one that never gets ready), over [clip]; the object editor it opens gets the view model returned. */
    private fun openMainEditor(): Pair<Host, FenneNorEditorViewModel> {
        // Binding the object editor's launcher as EffectEditorLauncher is what makes the main
        // editor's text button open the object editor.
        loadKoinModules(editorTestModule() + unreadyPlayerModule() + module { single<EffectEditorLauncher> { FenneNorEditorLauncher() } })
        // Built before registration with a resolver answering 720x1280, so the object editor's
        // preview size is fixed.
        val vm = objectViewModel(proxy { Size(720, 1280) })
        // The factory returns the same instance on every request, so the fragment's view model is
        // the one returned to the test.
        loadKoinModules(module { viewModel { vm } })
        // setup() takes the activity through create, start and resume, so the container exists
        // before the fragment is added.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer,
            EditorFragment.newInstance(EditorArgs(VideoRangeList(listOf(clip)), pipApplied = false)), "EditorFragment").commitNow()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // past the buttons' click throttle
        return host to vm
    }

    @Test
    fun launchingTheObjectEditorStopsAtTheLicenceRefusal() {
        // the view model comes from the app's Koin (app.di2.DiModule)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Any exception type is accepted, because the licence message can arrive wrapped in other
        // exceptions.
        val error = assertThrows(Exception::class.java) {
            FenneNorEditorLauncher().launchEffectEditor(WeakReference(Fragment().also {
                host.supportFragmentManager.beginTransaction().add(it, "from").commitNow()
            }), FenneNor.TextEffect::class, null, VideoRangeList(emptyList()))
        }
        // Walks the cause chain for the licence message. On failure, the whole stack trace becomes
        // the assertion message.
        assertTrue(error.stackTraceToString(), generateSequence<Throwable>(error) { it.cause }.any { it.message.orEmpty().contains("license token is undefined") })
    }

    @Test
    fun addTextOpensTheTextScreenWhoseTextLandsOnTheVideo() {
        // Unlike the refusal test, a view model with a fixed 720x1280 resolver is registered
        // first. Launching then gets past the licensed preview size that stopped the test before.
        val vm = objectViewModel(proxy { Size(720, 1280) })
        loadKoinModules(module { viewModel { vm } })
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        FenneNorEditorLauncher().launchEffectEditor(WeakReference(Fragment().also {
            host.supportFragmentManager.beginTransaction().add(it, "from").commitNow()
        }), FenneNor.TextEffect::class, null, VideoRangeList(emptyList()))
        // adding is offered until the session, read meanwhile, finds this empty video too short
        val bar = host.findViewById<RecyclerView>(app.R.id.editor_bottom_bar)
        // A RecyclerView binds no view holders before it is measured and laid out, so the bar is
        // sized by hand to 1080x200 before position 0 is looked up.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        bar.layout(0, 0, 1080, 200)
        // The click on the first item makes the host's applyEffect record TextEffect, as the next
        // line asserts.
        bar.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf(FenneNor.TextEffect::class), host.applied)
        // Waits for the result live data to get a value before the text is handed over.
        awaitMain { vm.getResultLiveData().value != null }

        // the host hands the typed text to the last text listener on it, as VideoCreationActivity does
        host.supportFragmentManager.fragments.filterIsInstance<TextOverlayListener>().last()
            .onTextAppearanceChanged(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams("hi", 0, 0, 0, 0, false, "sans"), 1f)
        // The typed text is read back from the created effect's appearance params.
        assertEquals(listOf("hi"), vm.effects.filterIsInstance<FenneNor.TextEffect>().map { it.appearanceParams.text })
    }

    @Test
    fun textsTakeFreeLinesThenANewLineAndComeBackFromTheSession() {
        // The session from Koin; its file is where saveEffects writes and where the reopened view
        // model reads.
        val session: EditorApi = GlobalContext.get().get()
        val sizes = proxy<MediaSizeResolver> { Size(720, 1280) }
        val vm = objectViewModel(sizes)
        // Set as a launch would set it, with a null first argument and the TextEffect class.
        vm.initEffectData = FenneNorEditorViewModel.FenneNorData(null, FenneNor.TextEffect::class.java)
        val look = TextOnVideoAppearanceParams("hi", 0, 0, 0, 0, false, "sans")
        repeat(3) { vm.addTextEffect(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), look, 1f) }
        // Runs the main-looper work queued by the three additions before their lanes are checked.
        ShadowLooper.idleMainLooper()

        // two lines at first: the third text at the same time opens a third line
        assertEquals(listOf(0, 1, 2), vm.effects.map { it.timelineIndex })
        // With lanes 0 to 2 in use, maxTimelineIndex reads 3.
        assertEquals(3, vm.maxTimelineIndex)
        assertTrue(vm.hasUnsavedChanges())
        vm.saveEffects()
        // Only the text entries of the saved session are read back. Their UUIDs must match the
        // effects in the same order.
        val saved = SessionJsonSerializer.getAllEffects(session.file).filterIsInstance<SerializableFenneNorParams.Text>()
        assertEquals(vm.effects.map { it.uuid }, saved.map { it.uuid })

        // A second view model over the same session and resolver stands for reopening the editor.
        val reopened = objectViewModel(sizes)
        reopened.initEffectData = FenneNorEditorViewModel.FenneNorData(null, FenneNor.TextEffect::class.java)
        // Attaching a player that answers null, with no ranges, starts the restore; the effects
        // arrive asynchronously, hence the wait.
        reopened.attachPlayer(proxy { null }, emptyList())
        awaitMain { reopened.effects.isNotEmpty() }
        assertEquals(vm.effects.map { it.uuid }, reopened.effects.map { it.uuid })
        assertEquals(3, reopened.maxTimelineIndex)
        // Effects just restored from the session do not count as unsaved.
        assertFalse(reopened.hasUnsavedChanges())
    }

    @Test
    @Config(qualifiers = "xhdpi") // a phone's density, at which Robolectric's 35 px text lines are 17.5dp
    fun everyLaneLiesWithinTheTimelineOrIsReachedByScrollingIt() {
        // The main editor is open over the clip, and vm is the view model the object editor will
        // use.
        val (host, vm) = openMainEditor()
        host.findViewById<View>(res.EditorIds.editorTextBtn).performClick()
        // The object editor fragment is found by its tag once its view exists.
        awaitMain { host.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment")?.view != null }
        // seven texts at one time take seven lanes
        repeat(7) { vm.addTextEffect(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams("$it", 0, 0, 0, 0, false, "sans"), 1f) }
        val lanes = host.findViewById<ViewGroup>(app.R.id.timelineEffectContainerView)
        // Waits until all seven lanes are views in the lanes container.
        awaitMain { lanes.childCount == 7 }
        val root = host.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))) // the lanes follow the playhead as drawn

        // the first four (objectMaxVisibleTimelineCount) lie whole inside the timeline, the rest below the lanes' edge
        val timeline = Rect().also { host.findViewById<View>(app.R.id.editor_timeline).getGlobalVisibleRect(it) }
        // Returns the lane's visible rect only when it lies inside the timeline and is not clipped
        // in height; otherwise it returns null.
        fun shown(row: Int) = lanes.getChildAt(row).let { lane -> Rect().takeIf { lane.getGlobalVisibleRect(it) && timeline.contains(it) && it.height() == lane.height } }
        assertTrue((0..3).all { shown(it) != null } && shown(4) == null)
        // an upward drag on the lanes scrolls them to the last
        val x = timeline.centerX().toFloat()
        // The drag starts at the centre of the fourth lane, the last one fully shown.
        val y = shown(3)!!.centerY().toFloat()
        // Event times are in ms from a down time of 0. Ten moves 30 px apart carry the finger 300
        // px up, and the up arrives at 400 ms at the final point.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        for (dy in 30..300 step 30) root.dispatchTouchEvent(MotionEvent.obtain(0, dy.toLong(), MotionEvent.ACTION_MOVE, x, y - dy, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, x, y - 300, 0))
        // After the drag, lanes 3 to 6 are the ones fully shown.
        assertTrue((3..6).all { shown(it) != null })
    }

    @Test
    fun objectsDoneInTheObjectEditorReachTheMainEditorItsSaveAndTheExport() {
        // the main editor opens the object editor
        val (host, vm) = openMainEditor()
        // a text laid on the main editor itself (its text screen), saved as the object editor opens, which finds it
        val editor = host.getViewModel<EditorViewModel>()
        // Calls the main editor's view model directly, the way its own text screen would, with a
        // 40x20 bitmap and the given words.
        fun text(words: String) = editor.updateTextOnVideoStickerOverlay(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams(words, 0, 0, 0, 0, false, "sans"), 1f)
        text("Main text")
        // The click opens the object editor. It then waits for that editor's view and for the main
        // text to appear among its effects.
        host.findViewById<View>(res.EditorIds.editorTextBtn).performClick()
        awaitMain { host.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment")?.view != null && vm.effects.isNotEmpty() }
        vm.addTextEffect(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams("Title", 0, 0, 0, 0, false, "sans"), 1f)
        // A 30x30 sticker with a 16-byte buffer, so the editor holds a sticker as well as texts.
        vm.addStickerEffect(StickerParams(30, 30, ByteBuffer.wrap(ByteArray(16)), "sun", ""))
        ShadowLooper.idleMainLooper()
        val made = vm.effects.map { it.uuid }.toSet()
        // Three distinct UUIDs: the main text, the title and the sticker.
        assertEquals(3, made.size)

        // The object editor's Done button hands its effects back to the main editor.
        host.supportFragmentManager.findFragmentByTag("FenneNorEditorFragment")!!.requireView().findViewById<View>(EditorIds.playbackControllerDoneButton).performClick()
        // Waits until the main editor's objectEffects holds all three, then compares them by UUID.
        awaitMain { editor.objectEffects.value.orEmpty().size == 3 }
        assertEquals(made, editor.objectEffects.value!!.map { it.uuid }.toSet())

        // the export's config carries them, and the save it runs keeps them and a text laid on the main editor after the restore
        text("Late text")
        var saved = false
        // The callback only flags completion, so the wait below ends when the export's save has
        // run.
        editor.exportVideo(VideoRangeList(listOf(clip)), false) { _, _ -> saved = true }
        awaitMain { saved }
        // drawableUuid values are wrapped as ParcelUuid, so they compare with the effects' UUIDs.
        assertTrue(GlobalContext.get().get<ConfigHolder>().config!!.effects.visualStack.map { ParcelUuid(it.drawableUuid) }.containsAll(made))
        val session: EditorApi = GlobalContext.get().get()
        // The session file is read again after the export to see what its save kept.
        val kept = SessionJsonSerializer.getData(session.file).objectEffects
        assertTrue(kept.map { it.uuid }.containsAll(made))
        // The late text, added after the object editor returned, must be saved along with the
        // other two texts.
        assertEquals(setOf("Main text", "Title", "Late text"), kept.filterIsInstance<SerializableFenneNorParams.Text>().map { it.appearanceParams.text }.toSet())
    }
}
