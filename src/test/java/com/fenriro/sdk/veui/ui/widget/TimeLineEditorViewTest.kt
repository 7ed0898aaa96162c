/*
 * Paints two coloured effects on a 1000 ms TimeLineEditorView, using setProgressPosition,
 * insertEffect, cutEffects and saveHistory for each one. The bars are positions given as fractions
 * of the duration. refreshEffects then removes the last painted effect and restores the one before
 * it.
 */
package com.fenriro.sdk.veui.ui.widget

import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import app.editor.TimeLineEntryPosition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import resources.EditorIds

@RunWith(RobolectricTestRunner::class)
class TimeLineEditorViewTest {

    @Test
    fun effectsPaintedOnTheTimelineAreUndoneOneAtATime() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val timeline = TimeLineEditorView(activity)
        activity.setContentView(timeline)
        timeline.setDuration(1000)
        ShadowLooper.idleMainLooper()

        // Each call is one history step: the effect starts at fromMs, is cut at toMs and is then
        // saved.
        fun paint(fromMs: Int, toMs: Int, color: Int) {
            timeline.setProgressPosition(fromMs)
            timeline.insertEffect(color)
            timeline.cutEffects(toMs)
            timeline.saveHistory()
        }
        // 200..500 ms of 1000 ms is 0.2..0.5.
        paint(200, 500, Color.RED)
        paint(400, 800, Color.BLUE)
        val bars = { timeline.findViewById<TimelineEffectsView>(EditorIds.timelineEffectsView).effectsList.toList() }
        // the second effect cuts the first one where it starts
        assertEquals(
            listOf(TimeLineEntryPosition(0.2f, 0.4f, Color.RED), TimeLineEntryPosition(0.4f, 0.8f, Color.BLUE)),
            bars().sortedBy { it.startPosition }
        )

        // Removing the blue effect gives the red one back its full 0.5 end, instead of the 0.4
        // where blue had cut it.
        timeline.refreshEffects()

        assertEquals(listOf(TimeLineEntryPosition(0.2f, 0.5f, Color.RED)), bars())
    }
}
