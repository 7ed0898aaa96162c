/*
 * Contract for creating, binding and sizing views of music timeline items. bindItem also receives
 * the following item, or null, and a milliseconds-per-pixel scale.
 */
package app.editor

import android.content.Context
import android.view.View
import effects.music.MusicTimelineItem

interface TimelineItemRenderer {

    fun blendAlpha(view: View, alpha: Int): Int

    fun bindItem(
        view: View,
        item: MusicTimelineItem,
        nextItem: MusicTimelineItem?,
        timeMsPerPixel: Double
    )

    fun getItemWidth(view: View): Int

    fun createItemView(
        context: Context,
        info: MusicTimelineItem,
        timeMsPerPixel: Double
    ): View
}
