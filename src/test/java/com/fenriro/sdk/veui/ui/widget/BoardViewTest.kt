/*
 * Places a BoardView on a plain activity at 540x960 with a callback that reports a video size of
 * 1080x1920, so video coordinates appear on screen at half scale. settle measures, lays out and
 * idles the looper; it has to run after setEffects for the effect's child view to be positioned.
 * The tests check a text effect's placement, its visibility as the position changes, its removal
 * when its text is emptied, and that a down where a hidden effect lay is reported as a tap on
 * nothing.
 */
package com.fenriro.sdk.veui.ui.widget

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.os.ParcelUuid
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import com.fenriro.sdk.veui.domain.textonvideo.TextOnVideoAppearanceParams
import gl.GlViewport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BoardViewTest {

    /**
     * removed records onEffectRemoved calls, and taps records onTap calls, including null for a
     * tap on nothing.
     */
    private val removed = mutableListOf<FenneNor>()
    private val taps = mutableListOf<FenneNor?>()

    private val callback = object : BoardView.ActionCallback {
        override fun onActionStart(effect: FenneNor) = Unit
        override fun onTap(effect: FenneNor?) { taps += effect }
        override fun onTransform(effect: FenneNor, params: FenneNorCoordinatesParams) = Unit
        override fun onActionEnd(effect: FenneNor, params: FenneNorCoordinatesParams) = Unit
        override fun onEffectRemoved(effect: FenneNor) {
            removed += effect
        }
        // Double the board's 540x960, so the board draws at half scale.
        override val videoSize = Size(1080, 1920)
    }

    private fun BoardView.settle() {
        measure(View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY))
        layout(0, 0, 540, 960)
        ShadowLooper.idleMainLooper()
    }

    private val text = FenneNor.TextEffect(
        ParcelUuid(UUID.randomUUID()), 1000, 2000, 0,
        FenneNorCoordinatesParams(540f, 960f, 200f, 100f, 1f, 0f),
        appearanceParams = TextOnVideoAppearanceParams("Hi", 0, 0, 0, 0, false, ""),
        bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
    )

    private fun showBoard(): BoardView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The callback is set before the board is attached or any effect is set.
        val board = BoardView(activity).apply { onActionCallback = callback }
        activity.setContentView(board, ViewGroup.LayoutParams(540, 960))
        board.settle()
        // Set after the first layout, at the board's own size.
        board.screenViewport = GlViewport(540, 960)
        return board
    }

    @Test
    fun textObjectIsPlacedInVideoCoordinatesShownInItsRangeAndRemovedWhenEmptied() {
        val board = showBoard()
        board.setEffects(setOf(text))
        board.settle()

        // Besides the effect's view the board holds a delete image; single fails if any number
        // other than one other ImageView is present.
        val view = board.children.filterIsInstance<ImageView>().single { it.id != com.fenriro.sdk.veui.R.id.editorBoardDeleteImage }
        // Half the video size on screen: 200 video px wide is 100 px, x 540 is 270.
        assertEquals(100, view.layoutParams.width)
        assertEquals(270f, view.x)
        board.setPosition(500)
        assertEquals(View.GONE, view.visibility)
        board.setPosition(2500)
        assertEquals(View.VISIBLE, view.visibility)

        // copy keeps the same uuid, so this updates the existing effect; the assertion below
        // expects the original effect, not the emptied copy, to be reported as removed.
        board.setEffects(setOf(text.copy(appearanceParams = text.appearanceParams.copy(text = ""))))
        board.settle()
        assertEquals(listOf<FenneNor>(text), removed)
        // The emptied effect's view is also detached from the board.
        assertEquals(null, view.parent)
    }

    @Test
    fun aTapWhereAnObjectOutOfItsRangeLayIsATapOnNothing() {
        val board = showBoard()
        board.setEffects(setOf(text))
        board.settle()
        board.setPosition(2500)
        board.settle()
        val view = board.children.filterIsInstance<ImageView>().single { it.id != com.fenriro.sdk.veui.R.id.editorBoardDeleteImage }
        // The hit rect is taken while the view is shown at 2500, before it is hidden.
        val at = Rect().also { view.getHitRect(it) }
        // out of its range the object is hidden; a down where it lay deselects
        board.setPosition(500)
        val now = SystemClock.uptimeMillis()
        // A single down, with no up, is expected to produce exactly one onTap(null).
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0))
        assertEquals(listOf<FenneNor?>(null), taps)
    }
}
