/*
 * Exercises the blur effect editor under Robolectric with Koin: a helper builds its view model
 * with a player pool whose players never get ready and a size resolver the test can replace. Some
 * tests drive the view model alone, adding shapes, moving one and saving to the session file.
 * Others host the main editor fragment in an activity, open the blur editor over it, press done
 * and read back what the main editor holds. Each test stops Koin afterwards, as modules are loaded
 * into the global context.
 */
package blur.editor

import android.graphics.Color
import java.util.concurrent.TimeUnit
import resources.EditorIds
import org.koin.androidx.viewmodel.ext.android.getViewModel
import editor.EditorFragment
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.ve.domain.VideoRecordRange
import app.media2.ViewMode
import android.view.View
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.alert.EditorAlertShower
import app.editor.DefaultAspectRatioProvider
import app.editor.EffectsStore
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.editor2.SessionJsonSerializer
import app.media.gallery.createDurationFormatter
import app.media2.VibratorHelper
import android.util.Size
import app.render.MediaSizeResolver
import blur.actions.DefaultBlurActionProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.ve.domain.VideoRangeList
import editor.EditorViewModel
import editor.awaitMain
import editor.editorTestModule
import editor.unreadyPlayerModule
import objecteditor.ObjectEditorConfig
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import timelineui.AspectRatio
import video2.PlayerPool
import video2.ScaleMode
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.lang.reflect.Proxy

/** The blur editor: its screen is licence-gated; its view model lays blur shapes on timeline lines, places a moved one and saves them. */
@RunWith(RobolectricTestRunner::class)
class BlurEditorTest {

    /**
     * Bare activity holding one frame container under the id the editor fragments are added to;
     * the theme is set before super.onCreate so the fragments' views are inflated with it.
     */
    class Host : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }
    }

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Builds a dynamic proxy of interface T that answers each call by the method's name alone,
     * ignoring the arguments; answers must fit the return type, since null cannot be returned for
     * a primitive.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    /**
     * Tests load modules into the global Koin context, so it is stopped after each one and no test
     * sees the last one's modules.
     */
    @After
    fun tearDown() = stopKoin()

    // The preview size is licensed (the screen test shows the refusal); the rule tests size the video themselves.
    private fun blurViewModel(sizes: MediaSizeResolver = GlobalContext.get().get()): BlurEffectEditorViewModel {
        val koin = GlobalContext.get()
        // Every player the pool makes is this one proxy: it reports not ready and size
        // unsupported, and any other call returns null.
        val notReady = proxy<VideoPlayer> { if (it == "isReady" || it == "isSizeSupported") false else null }
        return BlurEffectEditorViewModel(
            ctx, PlayerPool(VideoPlayerFactory { notReady }), koin.get(), koin.get(), sizes, VibratorHelper(ctx),
            createDurationFormatter(), koin.get(), koin.get(), ScaleMode.CENTER_INSIDE,
            app.media2.DefaultAspectRatioProvider(), DefaultAspectRatioProvider(), ObjectEditorConfig(),
            EditorAlertShower(), DefaultBlurActionProvider(), ThumbCollectorRegistry(ctx)
        )
    }

    // the main editor's restore sizes blur masks by the same licensed preview size
    private fun previewSized() = module { single<MediaSizeResolver> { proxy { Size(720, 1280) } } }

    @Test
    fun openingTheBlurEditorStopsAtTheLicenceRefusal() {
        // The fragment's Koin view model lookup gets a view model built here with the default,
        // Koin-provided size resolver.
        loadKoinModules(module { viewModel { blurViewModel() } })
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The preview size the player is asked for is licensed: the refusal stops the screen as it attaches the player.
        val error = assertThrows(Exception::class.java) {
            host.supportFragmentManager.beginTransaction()
                .add(app.R.id.videoCreationFragmentContainer, BlurEffectEditorFragment.newInstance(VideoRangeList(emptyList()), null))
                .commitNow()
        }
        // The refusal may be wrapped, so the whole cause chain is searched for the message.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it.message.orEmpty().contains("license token is undefined") })
    }

    @Test
    fun blurShapesTakeFreeLinesAreShownOnTheVideoAndSaved() {
        // Every call on this resolver returns 720 by 1280.
        val vm = blurViewModel(proxy { Size(720, 1280) })
        val store: EffectsStore = GlobalContext.get().get()
        val session: EditorApi = GlobalContext.get().get()

        vm.addBlurEffect(FenneNor.BlurEffect.ShapeType.CircleShape)
        vm.addBlurEffect(FenneNor.BlurEffect.ShapeType.RectangleShape)
        // Running the main looper lets the posted effect list updates land before effectsLive is
        // read.
        ShadowLooper.idleMainLooper()

        // both start at the playhead, so the second one goes to the next line; the last added is selected
        val blurs = vm.effectsLive.value!!.filterIsInstance<FenneNor.BlurEffect>()
        assertEquals(listOf(0, 1), blurs.map { it.timelineIndex })
        assertEquals(listOf("Blur 1", "Blur 2"), blurs.map { it.title })
        assertEquals(listOf(false, true), blurs.map { it.selected })
        // Each shape is also registered in the shared effects store under its uuid.
        blurs.forEach { assertNotNull(store.findEffectByUuid(it.uuid.uuid)) }
        assertTrue(vm.hasChanges())

        // Saving writes the session file; the saved blurs keep the order they were added in, so
        // the first one is the circle.
        vm.saveEffects()
        val saved = SessionJsonSerializer.getAllEffects(session.file).filterIsInstance<SerializableFenneNorParams.Blur>()
        assertEquals(blurs.map { it.uuid }, saved.map { it.uuid })
        assertTrue(FenneNor.BlurEffect.ShapeType.isCircle(saved[0].shape))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMovedAndScaledBlurLandsInOnePlaceInBothEditors() {
        val vm = blurViewModel(proxy { Size(720, 1280) })
        val store: EffectsStore = GlobalContext.get().get()
        vm.addBlurEffect(FenneNor.BlurEffect.ShapeType.CircleShape)
        ShadowLooper.idleMainLooper()
        val blur = vm.effectsLive.value!!.filterIsInstance<FenneNor.BlurEffect>().single()

        // moved to (180, 390), 160 px, enlarged 1.6 times about its centre (260, 470)
        vm.updateCoordinates(blur, FenneNorCoordinatesParams(180f, 390f, 160f, 160f, 1.6f, 0f))
        // The layer holds four corners as x, y pairs: the 160 px square scaled by 1.6 is 256 px,
        // 128 either side of the centre, so x runs from 260 - 128 = 132 to 388 and y from 470 -
        // 128 = 342 to 598.
        val layer = FloatArray(8).also { (store.findEffectByUuid(blur.uuid.uuid)!!.drawable as RenderableEffect).renderParamsProvider.buffer.duplicate().get(it) }
        assertArrayEquals(floatArrayOf(132f, 342f, 388f, 342f, 132f, 598f, 388f, 598f), layer, 0.01f)
        val mask = blur.maskBitmap
        // Point (260, 350) is 120 px above the centre: outside an unscaled circle of radius 80 but
        // inside the scaled one of 128, so an opaque pixel there shows the scale reached the mask.
        assertEquals(255, Color.alpha(mask.getPixel(260, 350)))

        // the main editor's session restore draws the saved blur's mask the same, on the blur editor's preview size, not its board's
        vm.saveEffects()
        // The main editor's modules are loaded only after saving, with the preview size fixed at
        // 720 by 1280 like the blur editor's resolver.
        loadKoinModules(editorTestModule() + previewSized())
        val editor: EditorViewModel = GlobalContext.get().get()
        // A 320 by 470 board differs from the preview size, so a mask sized by the board would not
        // match pixel for pixel.
        editor.setCameraSize(Size(320, 470))
        val saved = SessionJsonSerializer.getAllEffects(GlobalContext.get().get<EditorApi>().file).filterIsInstance<SerializableFenneNorParams.Blur>().single()
        // sameAs compares the two bitmaps' size, config and every pixel.
        assertTrue(mask.sameAs(editor.renderBitmap(saved)))
    }

    /**
     * One 5 second gallery clip at normal speed, used for both the main and the blur editor.
     */
    private val ranges = VideoRangeList(listOf(VideoRecordRange(durationMs = 5_000, speed = 1f, sourceUri = Uri.parse("file:///clip.mp4"), type = ViewMode.GALLERY, pipApplied = false)))

    /** The main editor, past its licensed preview player (one that never gets ready); the blur editor it opens gets the view model returned. */
    private fun openMainEditor(): Pair<Host, BlurEffectEditorViewModel> {
        // The modules go in first, because blurViewModel resolves its other arguments from the
        // global context.
        loadKoinModules(editorTestModule() + unreadyPlayerModule() + previewSized())
        val vm = blurViewModel(proxy { Size(720, 1280) })
        // Registering the built instance keeps the test's handle on the very view model the blur
        // fragment will use.
        loadKoinModules(module { viewModel { vm } })
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The main editor is added under a tag and committed at once, so it is in place before
        // openBlur replaces it on the back stack.
        host.supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer,
            EditorFragment.newInstance(EditorArgs(ranges, pipApplied = false)), "EditorFragment").commitNow()
        return host to vm
    }

    // as VideoCreationActivity.onEditorOpenBlur opens it
    private fun Host.openBlur() = supportFragmentManager.beginTransaction().replace(app.R.id.videoCreationFragmentContainer,
        BlurEffectEditorFragment.newInstance(ranges, null), "BlurEditorFragment").addToBackStack(null).commit()

    @Test
    fun blursDoneInTheBlurEditorReachTheMainEditor() {
        val (host, vm) = openMainEditor()
        host.openBlur()
        ShadowLooper.idleMainLooper()
        vm.addBlurEffect(FenneNor.BlurEffect.ShapeType.CircleShape)
        ShadowLooper.idleMainLooper()
        val blur = vm.effectsLive.value!!.single()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // past the button's click throttle

        // Done in the blur editor hands its blurs to the main editor; awaitMain then polls until
        // they appear there.
        host.findViewById<View>(EditorIds.playbackControllerDoneButton).performClick()
        val editor = host.getViewModel<EditorViewModel>()
        awaitMain { !editor.objectEffects.value.isNullOrEmpty() }
        assertEquals(listOf(blur.uuid), editor.objectEffects.value!!.map { it.uuid })
        assertFalse(editor.isBlurBackgroundDirty) // the restore is over: back leaves the editor again
    }

    @Test
    fun reopeningTheBlurEditorLeavesEveryBlurOnItsLine() {
        val (host, vm) = openMainEditor()
        // Each done first waits out the click throttle, then presses the playback controller's
        // done button.
        fun done() { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); host.findViewById<View>(EditorIds.playbackControllerDoneButton).performClick() }
        host.openBlur()
        ShadowLooper.idleMainLooper()
        repeat(3) { vm.addBlurEffect(FenneNor.BlurEffect.ShapeType.CircleShape) }
        ShadowLooper.idleMainLooper()
        val lines = vm.effectsLive.value!!.associate { it.uuid to it.timelineIndex } // Blur 1-3 on lines 0-2
        done()
        val editor = host.getViewModel<EditorViewModel>()
        awaitMain { editor.objectEffects.value?.size == 3 }
        // Blur 1 moved on the main editor's board goes last, so the session Blur opens with is [Blur 2, Blur 3, Blur 1]
        val blur1 = editor.objectEffects.value!!.first()
        editor.updateEffectParams(blur1, blur1.coordinatesParams.copy(x = 40f), true)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After the blur effects button is pressed, the test waits until the session file lists
        // Blur 1 last, then opens the blur editor on that session.
        host.findViewById<View>(app.R.id.editorBlurEffectsBtn).performClick()
        val session = GlobalContext.get().get<EditorApi>().file
        fun saved() = SessionJsonSerializer.getAllEffects(session).filterIsInstance<SerializableFenneNorParams.Blur>()
        awaitMain { saved().lastOrNull()?.uuid == blur1.uuid }
        host.openBlur()
        awaitMain { vm.effectsLive.value?.lastOrNull()?.uuid == blur1.uuid }

        // Though Blur 1 now comes last, every blur keeps the line it had, and reopening alone
        // counts as no change.
        assertEquals(lines, vm.effectsLive.value!!.associate { it.uuid to it.timelineIndex })
        assertFalse(vm.hasChanges())
        done()
        // Pressing done again saves the same lines.
        assertEquals(lines, saved().associate { it.uuid to it.timelineIndex })
    }

    @Test
    fun noEffectFitsWhenTooLittleVideoIsLeft() {
        val vm = blurViewModel(proxy { Size(720, 1280) })
        // Nothing is known of the video yet (duration 0): no room after the playhead.
        assertFalse(vm.validateAspect())
        ShadowLooper.idleMainLooper()
        // The refusal is reported once as a DurationTooShort event, and nothing counts as changed.
        assertEquals(AspectRatio.DurationTooShort, vm.events.value!!.getContentIfNotHandled())
        assertFalse(vm.hasChanges())
    }
}
