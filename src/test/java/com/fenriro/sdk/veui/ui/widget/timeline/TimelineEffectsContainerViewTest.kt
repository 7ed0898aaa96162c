/*
 * Checks that the effects container turns a sticker into one child view placed and sized from its
 * times, and that tapping that view reports the sticker. The activity hosts a container that has a
 * view factory and the recording callback set before it gets effects. The effects list and the
 * time scale are set first, then the main looper is idled so the layout work runs. The clock is
 * moved on before the click, and only then is the reported selection read.
 */
package com.fenriro.sdk.veui.ui.widget.timeline

import android.net.Uri
import android.os.ParcelUuid
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.veui.domain.FenneNorCoordinatesParams
import com.fenriro.sdk.veui.domain.effects.FenneNor
import effects.music.MusicTimelineItem
import objecteditor.TimelineObjectViewFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TimelineEffectsContainerViewTest {

    /**
     * Each effect the container reports through onEffectSelected is added here in order, so the
     * last check sees each selection exactly once.
     */
    private val selected = mutableListOf<MusicTimelineItem?>()

    /**
     * Fixed answers for everything the container may ask. Only the 20 px start position and the
     * selection record affect what the test checks.
     */
    private val callback = object : TimelineEffectsContainerView.ActionCallback {
        override fun onDragStarted() = Unit
        override fun onEffectSelected(effect: MusicTimelineItem?) { selected += effect }
        override fun onEffectMoved(timed: MusicTimelineItem) = Unit
        // This is the pixel offset added before an effect's scaled start. That is why the
        // sticker's x is 220 and not 200.
        override fun getStartPosition() = 20
        override fun getTimelineEndPositionPx() = 1000
        override fun getCurrentPosition() = 0
        override fun getTimelinePlayerTotalWidthMs() = 10_000L
        override fun onDragEffectMove(oldEffect: MusicTimelineItem) = false
        override fun onDragEffectUpdated(effect: MusicTimelineItem): MusicTimelineItem? = effect
        override fun autoScroll(moveBy: Int) = Unit
        override fun isPointerEnabled() = false
        override fun isEditingEffects() = true
        override fun onNewTimeline(isTop: Boolean) = Unit
        override fun onOverscroll(topVisible: Boolean, bottomVisible: Boolean) = Unit
        override fun onScrollBoundsChanged(canScrollUp: Boolean, canScrollDown: Boolean) = Unit
    }

    @Test
    fun stickerIsLaidOnTheTimelineAndSelectedByTap() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val sticker = FenneNor.StickerEffect(
            ParcelUuid(UUID.randomUUID()), 2000, 3000, 0, FenneNorCoordinatesParams(),
            uri = Uri.parse("file:///data/cat.gif"), isHiRes = false, title = "cat", hiResUrl = ""
        )
        val container = TimelineEffectsContainerView(activity).apply {
            timelineViewProvider = TimelineObjectViewFactory()
            actionCallback = callback
        }
        activity.setContentView(container)

        // Both the effects and the scale are set before the looper idles, so the child is laid
        // with the 0.1 px/ms scale already in place.
        container.setEffectsInfo(listOf(sticker))
        container.setTimeMsPerPixel(0.1)
        ShadowLooper.idleMainLooper()

        // The single sticker gives exactly one child view.
        assertEquals(1, container.childCount)
        val item: View = container.getChildAt(0)
        // 2000 ms at 0.1 px/ms after the 20 px start; 3000 ms wide
        assertEquals(220f, item.x)
        assertEquals(300, item.layoutParams.width)
        // clicks within the throttle interval of the clock's start are dropped
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        item.performClick()
        ShadowLooper.idleMainLooper()
        // A single tap reports the very sticker instance that was given to the container, and
        // reports it only once.
        assertEquals(listOf<MusicTimelineItem?>(sticker), selected)
    }
}
