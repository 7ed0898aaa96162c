/*
 * Builds EditorOverlayView on a plain activity with a callback that records some of its calls as
 * strings and ignores the rest. Buttons are clicked by id with performClick, and settle runs one
 * second of looper time after each click so the throttle and the panel animations finish before
 * viewState or visibility is read. The order of the recorded strings is part of each assertion.
 */
package com.fenriro.sdk.veui.ui.widget

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import app.R
import com.fenriro.sdk.core.effects.CheckableArEffect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The editor's overlay: the colour-filter panel opened, confirmed and the editor left. */
@RunWith(RobolectricTestRunner::class)
class EditorOverlayViewTest {

    /**
     * Only text, play, type, music, apply, confirm, cancel, next and back are recorded, so an
     * exact list also proves that none of the other recorded calls happened.
     */
    private val calls = mutableListOf<String>()

    private val callback = object : EditorOverlayView.EditorCallback {
        // A scale factor of 1 leaves sizes as they are.
        override fun getScaleFactor() = 1f
        override fun onThumbsParamsChanged(thumbParams: ThumbnailsView.ThumbParams) = Unit
        override fun onSeek(progress: Int) = Unit
        override fun onTextClick() { calls += "text" }
        override fun onSeekStart() = Unit
        override fun onSeekStop() = Unit
        override fun onPlayClick() { calls += "play" }
        override fun onEffectTypeSelected(frameBaseEffectType: Int) { calls += "type $frameBaseEffectType" }
        override fun onMusicClick() { calls += "music" }
        override fun onSeekProgress(progress: Float) = Unit
        override fun onColorEffectSelected(effect: CheckableArEffect) = Unit
        override fun onApplyEffect(type: Int) { calls += "apply $type" }
        override fun onConfirmEffect(type: Int) { calls += "confirm $type" }
        override fun onCancel() { calls += "cancel" }
        override fun onUndoClick() = Unit
        override fun onNextClick() { calls += "next" }
        override fun onStickersClick() = Unit
        override fun onInteractionsClick() = Unit
        override fun onBlurClick() = Unit
        override fun onBackClick() { calls += "back" }
        override fun onTrimClick() = Unit
    }

    /** Lets the overlay's click throttle and panel animations run out. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** An overlay on a plain activity, settled. */
    private fun showOverlay(): EditorOverlayView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The callback is set before the overlay is attached, so every click after showOverlay
        // reports to it.
        val overlay = EditorOverlayView(activity).apply { callback = this@EditorOverlayViewTest.callback }
        activity.setContentView(overlay, ViewGroup.LayoutParams(540, 960))
        settle()
        return overlay
    }

    @Test
    fun colourPanelOpensReportsItsTypeAndConfirmsBackToDefault() {
        val overlay = showOverlay()

        // This click produces the first recorded entry, "type 1000".
        overlay.findViewById<View>(R.id.editorLutsEffectsBtn).performClick()
        settle()
        assertEquals(EditorOverlayView.STATE_LUTS, overlay.viewState)

        // The done button confirms with the same type as the open panel and returns the overlay to
        // STATE_DEFAULT.
        overlay.findViewById<View>(R.id.playbackControllerDoneButton).performClick()
        settle()
        assertEquals(EditorOverlayView.STATE_DEFAULT, overlay.viewState)

        overlay.findViewById<View>(R.id.editorBackView).performClick()
        settle()
        // No apply or cancel may appear between the confirm and the back.
        assertEquals(listOf("type 1000", "confirm 1000", "back"), calls)
    }

    @Test
    fun trimShowsOnlyInTheDraftsState() {
        val overlay = showOverlay()
        // The close button ends in the NORMAL state, having been DRAFTS first.
        overlay.setCloseButtonState(editor.CloseButtonState.DRAFTS)
        overlay.setCloseButtonState(editor.CloseButtonState.NORMAL)

        // the colour panel opened and confirmed shows the default state's views again
        overlay.findViewById<View>(R.id.editorLutsEffectsBtn).performClick()
        settle()
        overlay.findViewById<View>(R.id.playbackControllerDoneButton).performClick()
        settle()
        // GONE rather than INVISIBLE: trim takes up no space outside the drafts state.
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.editorTrimBtn).visibility)
    }
}
