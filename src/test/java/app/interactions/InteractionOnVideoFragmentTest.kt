/*
 * Runs the interaction editor and the interactions sheet on Robolectric inside a bare Host
 * activity that records editor callbacks. open loads the editor test module, selects a poll type
 * on the activity's EditorViewModel, and adds a placeholder editor screen and
 * InteractionOnVideoFragment together. The helpers then type into fields and press Done, idling
 * the main looper after each step. Results are read back from the view model and from toasts, and
 * Koin is stopped after every test.
 */
package app.interactions

import android.graphics.Insets
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.editor.PollType
import app.editor2.EditorConfig
import app.ui.BaseFragment
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.data.aspect.AspectSettings
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.InteractionParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import editor.EditorFragment
import editor.EditorViewModel
import editor.editorTestModule
import editor.unreadyPlayerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import res.EditorIds
import java.time.Duration

/** The interaction editor over the editor screen (host an AppCompatActivity, as VideoCreationActivity): a tile picked in the interactions sheet opens it; a filled-in poll lands on the video through the editor's view model. */
@RunWith(RobolectricTestRunner::class)
class InteractionOnVideoFragmentTest {

    /**
     * Counts onAddInteraction calls and ignores every other callback. Its only view is the
     * container the tests add fragments into.
     */
    class Host : AppCompatActivity(), EditorFragment.OnActionCallback {
        var interactionsAdded = 0
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = R.id.videoCreationFragmentContainer })
        }
        override fun onAddInteraction() { interactionsAdded++ }
        override fun onEditorSaved(createNew: Boolean, data: Draft?) = Unit
        override fun onEditorChangeVideo() = Unit
        override fun onEditorOpenEffects(videoRangeList: VideoRangeList) = Unit
        override fun onEditorEditFenneNor(fenneNor: FenneNor.InteractionEffect) = Unit
        override fun onEditorOpenBlur(videoRangeList: VideoRangeList, fenneNor: FenneNor.BlurEffect?) = Unit
        override fun onEditorActionEvent() = Unit
        override fun onEditorAdjustClips(videoRangeList: VideoRangeList, trackData: TrackData?, aspectSettings: AspectSettings) = Unit
        override fun onEditorClosed() = Unit
    }

    /** What the interaction editor hands back to when it closes (the editor screen's tag). */
    class EditorScreen : BaseFragment() {
        /**
         * A platform list item layout is enough, since the fragment only needs to be found under
         * the EditorFragment tag.
         */
        override val layoutId = android.R.layout.simple_list_item_1
    }

    @After
    fun tearDown() = stopKoin()

    private fun open(type: PollType): Pair<EditorViewModel, InteractionOnVideoFragment> {
        loadKoinModules(editorTestModule())
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Taken from the activity's scope; the assertions read effects from this instance.
        val vm = host.getViewModel<EditorViewModel>()
        // Chosen before the fragment is added, so the type is already set when the fragment is
        // created.
        vm.selectInteraction(type)
        val fragment = InteractionOnVideoFragment.newInstance(null)
        // Both go in one commitNow, editor screen first, so it sits under its tag before the
        // interaction editor starts.
        host.supportFragmentManager.beginTransaction()
            .add(R.id.videoCreationFragmentContainer, EditorScreen(), "EditorFragment")
            .add(R.id.videoCreationFragmentContainer, fragment)
            .commitNow()
        // the window's insets (a 48 px status bar), which Robolectric's window does not hand to the fragment's view
        fragment.requireView().dispatchApplyWindowInsets(
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 0)).build()
        )
        idle()
        return vm to fragment
    }

    /**
     * Gives one second of main-looper time per call, for posted work and short animations.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Sets the text directly, without focus or key events.
     */
    private fun InteractionOnVideoFragment.type(id: Int, text: String) =
        requireView().findViewById<EditText>(id).setText(text)

    private fun InteractionOnVideoFragment.done() {
        requireView().findViewById<TextView>(R.id.editorInteractionDoneBtn).performClick()
        idle()
    }

    @Test
    fun aTilePickedInTheInteractionsSheetOpensTheInteractionEditor() {
        // the editor screen behind the sheet, past its licensed preview player (one that never gets ready)
        loadKoinModules(editorTestModule() + unreadyPlayerModule() + module {
            // Both poll and quiz are enabled, so the sheet is expected to offer exactly these two
            // tiles.
            single { EditorConfig(supportsInteractionPoll = true, supportsInteractionQuiz = true) }
        })
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(R.id.videoCreationFragmentContainer,
            EditorFragment.newInstance(EditorArgs(VideoRangeList(emptyList()), pipApplied = false)), "EditorFragment").commitNow()
        // Shown under the tag it is looked up by two lines below.
        InteractionsBottomSheet.newInstance().show(host.supportFragmentManager, "EditorInteractionsDialog")
        idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("EditorInteractionsDialog") as InteractionsBottomSheet
        val tiles = sheet.requireView().findViewById<RecyclerView>(R.id.editorInteractionsRecyclerView)
        // The list is measured and laid out by hand at 1080 by 1080 px so it creates its tile
        // views; only laid-out children are counted.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        tiles.layout(0, 0, 1080, 1080)
        assertEquals(listOf("Poll", "Quiz"), tiles.children.map { (it as TextView).text.toString() }.toList())
        assertTrue(tiles.children.all { it.background != null })

        // Child 1 is the Quiz tile.
        tiles.getChildAt(1).performClick()
        idle()

        assertEquals(1, host.interactionsAdded)
        // peekContent reads the event without consuming it.
        assertEquals(PollType.QUIZ, host.getViewModel<EditorViewModel>().btnInteractionFLow.value!!.peekContent())
    }

    @Test
    fun filledPollIsPutOnTheVideo() {
        val (vm, fragment) = open(PollType.POLL)
        // Only the question and the positive answer are filled; the negative answer stays empty.
        fragment.type(EditorIds.pollQuestionView, "Cats or dogs?")
        fragment.type(EditorIds.pollPositiveEditView, "Cats")

        fragment.done()

        // single() fails if Done added no effect or more than one.
        val effect = vm.objectEffects.value!!.single() as FenneNor.InteractionEffect
        // the empty answer got its default on confirm
        assertEquals(InteractionParams.Poll("Cats or dogs?", "Cats", "No"), effect.params)
        assertTrue(effect.bitmap.width > 0 && effect.bitmap.height > 0)
        // The same effect must be found again by its uuid.
        assertEquals(effect, vm.findEffect(effect.uuid))
    }

    @Test
    fun questionWithoutTextIsRefused() {
        // Opens a question with no text typed at all.
        val (vm, fragment) = open(PollType.QUESTION)

        fragment.done()

        assertEquals("Enter a question", ShadowToast.getTextOfLatestToast())
        assertTrue(vm.objectEffects.value!!.isEmpty())
    }
}
