/*
 * Drives the text overlay editor fragment inside a minimal activity that keeps what the editor
 * hands back through TextOverlayListener. Each test calls open(), which loads the editor test Koin
 * module, builds and resumes the host, and attaches the fragment synchronously so its view exists
 * at once; tearDown stops Koin after every test, so the next open() loads into a fresh context.
 * The overlay tests type into the input, idle the main looper, then call dismissEditor and read
 * the bitmap and params the host captured.
 */
package app.text.editor

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.colors.ColorResIds
import app.effects.TextOverlayListener
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import com.fenriro.sdk.veui.ui.widget.AutoSizeEditText
import com.fenriro.sdk.veui.ui.widget.CheckableColorView
import editor.editorTestModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import res.EditorIds

class TextHostActivity : FragmentActivity(), TextOverlayListener {
    /**
     * Last bitmap and params given to onTextAppearanceChanged; it stays null until the editor
     * reports, so the !! in the tests fails if dismissEditor reported nothing.
     */
    var placed: Pair<Bitmap, TextOnVideoAppearanceParams>? = null
    override fun onEffectSelected(effect: FenneNor.TextEffect) {}
    /**
     * The scale argument is dropped, since the tests check only the bitmap and its params.
     */
    override fun onTextAppearanceChanged(bitmap: Bitmap, params: TextOnVideoAppearanceParams, scale: Float) {
        placed = bitmap to params
    }
    override fun onEffectDeselected(effect: FenneNor.TextEffect) {}
    override fun onOverlayDismissed() {}
}

/** The text editor in a plain host: typed text, on done, goes to the host as a new overlay bitmap; its colour panel. */
@RunWith(RobolectricTestRunner::class)
class TextOnVideoFragmentTest {

    /**
     * Pairs with loadKoinModules in open(), so each test starts Koin again from an empty context.
     */
    @After
    fun tearDown() = stopKoin()

    private fun open(): Pair<TextHostActivity, TextOnVideoFragment> {
        loadKoinModules(editorTestModule())
        // setup() takes the activity through create, start and resume before the fragment is
        // added.
        val host = Robolectric.buildActivity(TextHostActivity::class.java).setup().get()
        val fragment = TextOnVideoFragment.newInstance()
        // commitNow attaches the fragment at once, so requireView works straight after open()
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "TextOnVideoFragment").commitNow()
        return host to fragment
    }

    @Test
    fun typedTextIsPlacedAsOverlay() {
        val (host, fragment) = open()
        fragment.requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText).setText("Hello")
        // Runs work posted to the main looper by the text change before the editor is dismissed.
        shadowOf(Looper.getMainLooper()).idle()

        fragment.dismissEditor()

        val (bitmap, params) = host.placed!!
        assertEquals("Hello", params.text)
        assertTrue(bitmap.width > 0 && bitmap.height > 0)
    }

    @Test
    fun filledTextContrastsWithItsFill() {
        val (host, fragment) = open()
        fragment.requireView().findViewById<AutoSizeEditText>(EditorIds.editorTextInputText).setText("Hello")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // past the fill button's click throttle
        fragment.requireView().findViewById<View>(app.R.id.editorTextFillBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        fragment.dismissEditor()

        val params = host.placed!!.second
        assertEquals(ColorResIds.white, params.backgroundColorRes)
        assertEquals(ColorResIds.black, params.foregroundColorRes)
    }

    @Test
    fun colourPanelShowsItsColours() {
        val (_, fragment) = open()
        fragment.requireView().findViewById<View>(app.R.id.editorTextCloseBtn).performClick()
        val colours = fragment.requireView().findViewById<RecyclerView>(EditorIds.editorTextColorRecyclerView)
        // Measures and lays out the list by hand at 1080 by 200 pixels; without a layout pass the
        // RecyclerView has no children and getChildAt(0) is null.
        colours.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        colours.layout(0, 0, 1080, 200)
        assertTrue(colours.getChildAt(0) is CheckableColorView)
    }
}
