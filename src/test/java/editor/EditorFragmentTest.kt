/*
 * Hosts the editor screen in a test activity, using the test's Koin bindings, and drives it
 * through its views, dialogs and view model. openEditor loads the editor bindings and a preview
 * player that never gets ready, commits the fragment and idles a second. It returns the host and
 * the activity-level EditorViewModel that the tests inspect. Saved sessions are written through
 * SessionJsonSerializer before the editor opens with restored set to true. Helpers open the
 * Effects and Filters panels, lay carousel items by press and release, and answer the alert
 * dialog. Koin is stopped after each test so the next one binds afresh.
 */
package editor

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.editor.EditorEffects
import app.editor2.EditorConfig
import app.editor2.EditorApi
import app.alvevo.dao.EffectsLocalDataSource
import app.editor2.SessionJsonSerializer
import app.media2.ViewMode
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.core.effects.CheckableArEffect
import com.fenriro.sdk.core.ui.widget.TitledImageView
import com.fenriro.sdk.effects.ve.visual.FxEffectProvider
import com.fenriro.sdk.effects.ve.visual.flash.FlashDrawable
import com.fenriro.sdk.effects.ve.visual.vhs.VHSDrawable
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.SerializableFenneNorParams
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.widget.EditorOverlayView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import res.EditorIds
import video.effect.VideoEffect
import java.io.File
import java.util.Stack
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The editor screen in a plain host activity: it stops where it builds its preview player, at the licence refusal; past it (a player that never gets ready), its action column and back. */
@RunWith(RobolectricTestRunner::class)
class EditorFragmentTest {

    /** The host as VideoCreationActivity is to the editor: its close goes back. */
    class Host : AppCompatActivity(), EditorFragment.OnActionCallback {
        /**
         * Names of the host callbacks the editor has called, in the order it called them. The
         * action-column test compares this list with its taps.
         */
        val opened = mutableListOf<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            // The container id must match the one openEditor adds the editor fragment into.
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }
        /**
         * Closing the editor runs the activity's back handling. The discard test relies on this
         * when it checks isFinishing after Yes.
         */
        override fun onEditorClosed() = onBackPressed()
        override fun onEditorOpenEffects(videoRangeList: VideoRangeList) { opened += "music" }
        override fun onEditorOpenBlur(videoRangeList: VideoRangeList, fenneNor: FenneNor.BlurEffect?) { opened += "blur" }
        override fun onEditorActionEvent() { opened += "interactions" }
        override fun onEditorSaved(createNew: Boolean, data: Draft?) = Unit
        override fun onEditorChangeVideo() = Unit
        override fun onEditorEditFenneNor(fenneNor: FenneNor.InteractionEffect) = Unit
        override fun onAddInteraction() = Unit
        override fun onEditorAdjustClips(videoRangeList: VideoRangeList, trackData: TrackData?, aspectSettings: AspectSettings) = Unit
    }

    // clips of 3 s and 2 s
    private val clips = listOf(3_000L, 2_000L).map {
        // Both clips share one URI and play at speed 1, so times on the whole video add up simply.
        // The first clip covers 0 to 3000 ms and the second 3000 to 5000 ms.
        VideoRecordRange(durationMs = it, speed = 1f, sourceUri = Uri.parse("file:///clip.mp4"), type = ViewMode.GALLERY, pipApplied = false)
    }

    /** The editor screen past its licensed preview player (one that never gets ready). */
    private fun openEditor(restored: Boolean = false, config: EditorConfig = EditorConfig(), effects: EditorEffects = EditorEffects()): Pair<Host, EditorViewModel> {
        // The test bindings, the player that never gets ready and the given config and effects are
        // loaded together before the activity is built. The editor resolves them when it is
        // created.
        loadKoinModules(editorTestModule() + unreadyPlayerModule() + module { single { config }; single { effects } })
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(app.R.id.videoCreationFragmentContainer,
            EditorFragment.newInstance(EditorArgs(VideoRangeList(clips), pipApplied = false), restored), "EditorFragment").commitNow()
        // Moving the clock a second runs the editor's posted and delayed start-up work before any
        // view is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // This is the activity's view model, so a test reads the same state the fragment writes.
        return host to host.getViewModel()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun theActionColumnShowsTitledButtonsThatOpenTheirScreens() {
        // supportsInteractionPoll is enabled so that the Interactions button is one of the eight
        // buttons checked.
        val (host, _) = openEditor(config = EditorConfig(supportsInteractionPoll = true))
        val buttons = listOf(EditorIds.editorVisualEffectsBtn, EditorIds.editorTimeEffectsBtn, EditorIds.editorLutsEffectsBtn,
            EditorIds.editorBlurEffectsBtn, EditorIds.editorMusicBtn, EditorIds.editorTextBtn, EditorIds.editorStickersBtn,
            EditorIds.editorInteractionsBtn).map { host.findViewById<TitledImageView>(it) }
        // The titles are read from each button's description, in column order.
        assertEquals(listOf("Effects", "Time", "Filters", "Blur", "Music", "Text", "Sticker", "Interactions"), buttons.map { it.description.toString() })
        buttons.forEach {
            // Each button must be on screen and its icon must have been measured to a non-zero
            // size, not just exist.
            assertTrue(it.isShown && it.imageView.width > 0 && it.imageView.height > 0)
            assertTrue(it.findViewById<TextView>(app.R.id.titledImageText).isShown)
        }

        // Moving the clock a second before each click keeps taps that follow each other from
        // landing close together.
        fun tap(id: Int) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); host.findViewById<View>(id).performClick() }
        tap(EditorIds.editorVisualEffectsBtn)
        val overlay = host.findViewById<EditorOverlayView>(app.R.id.editorOverlayView)
        // The Effects button changes the overlay's state instead of calling the host. The overlay
        // is set back to default so the next buttons are handled from a plain editor.
        assertTrue(overlay.isEffectEditingState)
        overlay.setState(EditorOverlayView.STATE_DEFAULT)
        tap(EditorIds.editorMusicBtn)
        tap(EditorIds.editorInteractionsBtn)
        tap(EditorIds.editorBlurEffectsBtn)
        // Opening blur can take a hop off the main thread, so the test waits for it before
        // checking the order.
        awaitMain { "blur" in host.opened }
        // The visual effects tap is missing from the list because it never reaches the host. The
        // other three taps appear in the order they were made.
        assertEquals(listOf("music", "interactions", "blur"), host.opened)
    }

    @Test
    fun anEditLeavesNoWaitViewOverTheEditor() {
        val (host, vm) = openEditor()
        // An interaction laid at 1000 ms with an empty stack stands in for an edit that could
        // bring up the wait view.
        vm.applyInteractionEffect(1000, Stack())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The wait view must be gone once the edit has been handled.
        assertFalse(host.findViewById<View>(EditorIds.editorWaitDialog).isShown)
        // a colour filter picked on the overlay (one not on the device, so it is fetched)
        host.findViewById<EditorOverlayView>(app.R.id.editorOverlayView).callback!!.onColorEffectSelected(CheckableArEffect(ArEffect(id = 5, name = "Warm")))
        // The fetch of the colour filter is given a second before the wait view is checked again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(host.findViewById<View>(EditorIds.editorWaitDialog).isShown)
    }

    /** The Effects panel opened, listing Flash and VHS (the licensed effect lists, as the registry gives them). */
    private fun openEffectsPanel(restored: Boolean = false): Triple<Host, EditorViewModel, RecyclerView> {
        // Two drawables are wrapped as registry entries, so the panel lists exactly Flash and then
        // VHS.
        val visual = listOf(VideoEffect(FlashDrawable::class.java, "flash"), VideoEffect(VHSDrawable::class.java, "vhs"))
        // Passing the effects through openEditor binds this EditorEffects for the editor to read.
        val (host, vm) = openEditor(restored, effects = EditorEffects(visual = visual.map { FxEffectProvider(RuntimeEnvironment.getApplication(), it) }))
        host.findViewById<View>(EditorIds.editorVisualEffectsBtn).performClick()
        val carousel = host.findViewById<RecyclerView>(EditorIds.editorEffectsRecyclerView)
        // The carousel fills asynchronously, so the test waits until both items are laid out as
        // children.
        awaitMain { carousel.childCount == 2 }
        return Triple(host, vm, carousel)
    }

    /** A text as a saved session holds it, its bitmap in a PNG of the session's cache. */
    private fun savedText(words: String, startMs: Long, durationMs: Long): SerializableFenneNorParams.Text {
        // The PNG is put in the cache directory of the bound EditorApi, which is where the
        // session's files are read from.
        val png = File(GlobalContext.get().get<EditorApi>().cacheDirectory, "text.png").apply { parentFile!!.mkdirs() }
        // A blank 40x20 bitmap is enough to act as the text's rendered image.
        png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return SerializableFenneNorParams.Text(ParcelUuid(UUID.randomUUID()), FenneNorCoordinatesParams(10f, 20f, 30f, 40f, 1f, 0f),
            startMs, durationMs, 0, startMs, Uri.fromFile(png), TextOnVideoAppearanceParams(words, 0, 0, 0, 0, false, "sans"))
    }

    /** A press and release on the panel's [index]th effect, which lays it. */
    private fun lay(carousel: RecyclerView, index: Int) {
        // A press and then a release, with 300 ms of clock run after each. The item sees a short
        // press that has finished, not one still held.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The point (10, 10) lies inside the item, so the touch reaches it.
            carousel.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun theEffectsPanelListsItsEffectsAndAPickLaysOne() {
        val (_, vm, carousel) = openEffectsPanel()
        // The view model's effects list must match the carousel in titles and in order.
        assertEquals(listOf("Flash", "VHS"), vm.effectsData.value!!.effects.map { it.title })
        lay(carousel, 0)
        // Laying the first item puts exactly one layer on the visual stack, and its drawable is a
        // Flash.
        assertTrue(vm.editorSession().timedEffects().visualStack.single().drawable is FlashDrawable)
    }

    @Test
    fun theEffectsPanelsUndoShowsOnceAnEffectIsLaidAndTakesTheLastOff() {
        val (host, vm, carousel) = openEffectsPanel()
        val undo = host.findViewById<View>(EditorIds.editorEffectUndoBtn)
        // The undo button stays hidden until something is laid.
        assertFalse(undo.isShown)
        lay(carousel, 0)
        lay(carousel, 1)
        assertTrue(undo.isShown)
        undo.performClick()
        // Undo works from the last item laid: the first click removes VHS and leaves only the
        // Flash.
        assertTrue(vm.editorSession().timedEffects().visualStack.single().drawable is FlashDrawable)
        undo.performClick()
        assertTrue(vm.editorSession().timedEffects().visualStack.isEmpty())
        // Once the stack is empty, undo hides again.
        assertFalse(undo.isShown)
    }

    @Test
    fun theEffectsPanelsUndoTakesOffOnlyItsOwnEffectsAndLeavesARestoredTextsLayer() {
        // a saved session with the text "Caption" at 500+2500 and VHS; Flash is laid now
        SessionJsonSerializer.setData(GlobalContext.get().get<EditorApi>().file) {
            // Fields in order: no colour filter, volume 1, no music, one text and one VHS layer.
            SessionJsonSerializer.SerializedEditorEffects(null, 1f, emptyList(), listOf(savedText("Caption", 500, 2_500)), listOf(SerializableTimedEffectParams("VHSDrawable", 0, 1_000, 1, "")))
        }
        val (host, vm, carousel) = openEffectsPanel(restored = true)
        // The test waits for the restored text and for the blur dialog flag to clear, so the
        // restore has finished before anything is laid.
        awaitMain { vm.editorSession().hasTextEffects() && !vm.blurDialogPending.get() }
        lay(carousel, 0)
        val undo = host.findViewById<View>(EditorIds.editorEffectUndoBtn)
        // Two undos remove the Flash laid now and the restored VHS, after which the button hides.
        repeat(2) { undo.performClick() }
        assertFalse(undo.isShown)
        // A further click on the hidden button must not reach the text.
        undo.performClick()
        val layer = vm.editorSession().timedEffects().visualStack.single().drawable
        // The only layer left is the text's, so undo never removes it.
        assertTrue(layer !is FlashDrawable && layer !is VHSDrawable)
    }

    @Test
    fun removeInRemoveAllEffectsTakesTheEffectsOffAndCancelKeepsThem() {
        val (host, vm, carousel) = openEffectsPanel()
        lay(carousel, 0)
        lay(carousel, 1)
        // Moving the clock a second, then pressing Cancel, opens the remove-all alert in the
        // editor's child fragment manager. The chosen button of that alert is then clicked.
        fun answer(button: Int) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            host.findViewById<View>(app.R.id.playbackControllerCancelButton).performClick()
            ShadowLooper.idleMainLooper()
            val editor = host.supportFragmentManager.findFragmentByTag("EditorFragment")!!
            editor.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!.requireView().findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        answer(app.R.id.alertNegativeButton)
        // The negative answer leaves both laid effects on the stack.
        assertEquals(2, vm.editorSession().timedEffects().visualStack.size)
        answer(app.R.id.alertPositiveButton)
        assertTrue(vm.editorSession().timedEffects().visualStack.isEmpty())
        // After removal the view model also reports no changes.
        assertFalse(vm.hasChanges())
    }

    /** The Filters panel opened on a fresh editor, no play pressed, with the filter "cool" on the device. */
    private fun openFiltersPanel(): Triple<Host, EditorViewModel, RecyclerView> {
        // A blank 64x64 PNG in the session cache serves as the LUT file of the stored filter.
        val lut = File(GlobalContext.get().get<EditorApi>().cacheDirectory, "cool.png").apply { parentFile!!.mkdirs() }
        lut.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The filter is saved to the local store before the editor opens, so it counts as already
        // on the device.
        runBlocking { GlobalContext.get().get<EffectsLocalDataSource>().saveEffects(listOf(ArEffect(1, "cool", lut.path, eTag = "1", typeId = 1000))) }
        val (host, vm) = openEditor()
        host.findViewById<View>(EditorIds.editorLutsEffectsBtn).performClick()
        return Triple(host, vm, host.findViewById(EditorIds.editorColorEffectsRecyclerView))
    }

    @Test
    fun theEditorListsItsFiltersAndShowsItsActionIconsWithoutAPlayPress() {
        val (host, _, filters) = openFiltersPanel()
        // The test waits for the filter list to fill to two items.
        awaitMain { filters.childCount == 2 }
        // The Filters button must have its icon without playback ever being started.
        assertTrue(host.findViewById<TitledImageView>(EditorIds.editorLutsEffectsBtn).imageView.drawable != null)
    }

    @Test
    fun aFilterPickedInTheFiltersPanelStaysOnceConfirmed() {
        val (host, vm, filters) = openFiltersPanel()
        awaitMain { filters.childCount == 2 }
        // Clicking the second item picks a filter, and the picked filter is applied to the
        // session.
        filters.getChildAt(1).performClick()
        awaitMain { vm.editorSession().isColorAdjustApplied() }
        // a touch outside the panel confirms
        host.findViewById<EditorOverlayView>(app.R.id.editorOverlayView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The confirm starts an effect job. The name check must wait until that job is done.
        awaitMain { vm.lastEffectJob!!.isCompleted }
        // The filter was stored as "cool", and the handler's current effect reads "Cool".
        assertEquals("Cool", vm.arEffectHandler.currentEffect.name)
        assertTrue(vm.editorSession().isColorAdjustApplied())
    }

    @Test
    fun theEffectsPanelIsDarkUnderItsWhiteDoneAndClosingItPutsThePreviewBack() {
        // the list fills after the panel has opened
        val (host, _, _) = openEffectsPanel()
        val (surface, panel) = listOf(EditorIds.editorSurfaceView, EditorIds.editorVisualAndTimeEffectsParentView).map { host.findViewById<View>(it) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val done = host.findViewById<TextView>(app.R.id.playbackControllerDoneButton)
        // 4.5 is the WCAG minimum contrast for normal text. Here it is measured between the Done
        // text colour and the panel's solid background.
        assertTrue(ColorUtils.calculateContrast(done.currentTextColor, (panel.background as ColorDrawable).color) > 4.5)
        // A translation of zero means the panel sits at its laid-out place, fully open.
        assertEquals(0f, panel.translationY)
        done.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After Done, the preview surface is back with no offset.
        assertEquals(0f, surface.translationY)
    }

    @Test
    fun backAndYesInTheDiscardDialogLeaveTheEditor() {
        // a restored session with a mask: back asks "Discard all changes?", and Yes leaves
        SessionJsonSerializer.setData(GlobalContext.get().get<EditorApi>().file) {
            // One restored mask layer (type 4) starting at 300 ms and lasting 1200 ms, so the
            // restored session counts as having changes.
            SessionJsonSerializer.SerializedEditorEffects(null, 1f, emptyList(), emptyList(),
                listOf(SerializableTimedEffectParams("UriEffect", 300, 1_200, 4, "file:///mask.zip")))
        }
        val (restored, vm) = openEditor(restored = true)
        awaitMain { vm.editorSession().hasMaskEffects() }
        // Back goes through the dispatcher, the same way the system back gesture is delivered.
        restored.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val editor = restored.supportFragmentManager.findFragmentByTag("EditorFragment")!!
        // The discard question is an alert fragment kept in the editor's child fragment manager.
        val dialog = editor.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!
        dialog.requireView().findViewById<View>(app.R.id.alertPositiveButton).performClick()
        // Yes closes the editor through the host's back handling, which finishes the activity.
        assertTrue(restored.isFinishing)

        // no restore, a text laid: back leaves at once
        val (fresh, vm2) = openEditor()
        // The text is laid through the view model, the same way the text screen returns one.
        vm2.updateTextOnVideoStickerOverlay(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), TextOnVideoAppearanceParams("hi", 0, 0, 0, 0, false, "sans"), 1f)
        ShadowLooper.idleMainLooper()
        fresh.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        // With no restore, a single back finishes the host without asking anything.
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun aRestoredSessionWithTextsShowsItsActionIconsOnceTheRestoreEnds() {
        // two texts saved: their bitmaps are made on background threads while the restore holds the applied-effects state
        val texts = listOf(0L, 3_500L).map { savedText("hi", it, 1_000) }
        SessionJsonSerializer.setData(GlobalContext.get().get<EditorApi>().file) { SessionJsonSerializer.SerializedEditorEffects(null, 1f, emptyList(), texts, emptyList()) }
        val (host, vm) = openEditor(restored = true)
        // Waiting on both the text effects and the cleared blur flag means the restore has let go
        // of the applied-effects state.
        awaitMain { vm.editorSession().hasTextEffects() && !vm.blurDialogPending.get() }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val text = host.findViewById<TitledImageView>(EditorIds.editorTextBtn)
        // The Text button must show its icon and be activated, which marks text as applied.
        assertTrue(text.imageView.drawable != null && text.isActivated)
    }

    @Test
    fun editorOnARestoredSessionBringsItsEffectsBackAndStopsAtTheLicenceRefusal() {
        // The never-ready player is left out, so building the preview player ends in the licence
        // error.
        loadKoinModules(editorTestModule())
        // the saved session holds a mask laid at 3300..4500 ms, on the second clip
        SessionJsonSerializer.setData(GlobalContext.get().get<EditorApi>().file) {
            SessionJsonSerializer.SerializedEditorEffects(null, 1f, emptyList(), emptyList(),
                listOf(SerializableTimedEffectParams("UriEffect", 3_300, 1_200, 4, "file:///mask.zip")))
        }
        // A plain FragmentActivity is used, not Host, and the fragment goes into
        // android.R.id.content.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = EditorFragment.newInstance(EditorArgs(VideoRangeList(clips), pipApplied = false), sessionWasRestored = true)

        // commitNow makes the failure surface right here, as a thrown exception.
        val error = assertThrows(Exception::class.java) {
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "EditorFragment").commitNow()
        }
        // The licence error may be wrapped, so the test follows the cause chain to its last link.
        val root = generateSequence<Throwable>(error) { it.cause }.last()
        assertTrue(root is IllegalArgumentException && root.message!!.startsWith("Video Editor License is unknown!"))

        // Idling after the failure lets the session restore run on the main looper even though the
        // fragment did not finish being built.
        shadowOf(Looper.getMainLooper()).idle()
        val mask = host.getViewModel<EditorViewModel>().editorSession().timedEffects().visualStack.single()
        // 700 ms on clip 1 lies inside the mask's range of 300 to 1500 ms on that clip, so the
        // mask was placed on the second clip.
        assertTrue(mask.isActiveAt(TimeBundle(1, 700)))
    }
}
