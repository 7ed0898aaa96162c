/*
 * Builds the trimmer's thumb strip as a horizontal RecyclerView on VideoRecordRangeAdapter, with
 * an image loader that loads nothing and a formatter that prints whole seconds, so only labels,
 * layout and callbacks are exercised. The TimelineItemTouchCallback is driven directly through
 * onMove and clearView rather than by touch events, and its listener writes each move and
 * selection change as a line of text. The looper is advanced before the tap so the adapter's click
 * throttle lets it through.
 */
package app.transitions

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.media.gallery.CheckableData
import app.media.gallery.DurationFormatter
import app.media2.ImageLoader
import app.media2.ViewMode
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRecordRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The thumbs strip of the trimmer: clips shown with their trimmed length, dragged to a new place, tapped. */
@RunWith(RobolectricTestRunner::class)
class ClipReorderTest {

    /**
     * Image loader whose calls do nothing; loadBitmap throws, so any path that needs a bitmap
     * fails the test.
     */
    private val noImages = object : ImageLoader {
        override fun loadImage(view: ImageView, uri: Uri, placeholderRes: Int?, errorPlaceholderRes: Int?, isCircle: Boolean, cornerRadiusPx: Int, skipCache: Boolean) = Unit
        override fun loadImageWithSize(view: ImageView, uri: Uri, isCircle: Boolean, with: Int, height: Int) = Unit
        override fun loadDrawable(view: ImageView, uri: Uri, onResourceReady: (Drawable) -> Unit) = Unit
        override fun loadBitmap(uri: Uri, skipCache: Boolean): Bitmap = error("not used")
        override fun loadThumbnail(view: ImageView, uri: Uri, placeholderRes: Int?, errorPlaceholderRes: Int?, isCircle: Boolean, onResourceReady: (Drawable) -> Unit, onFailed: () -> Unit) = Unit
    }
    private val seconds = object : DurationFormatter {
        // Integer division, so 5000 ms prints "5s" and so does 5999 ms.
        override fun format(durationMs: Long, locale: Locale) = "${durationMs / 1000}s"
    }

    /**
     * Every source lasts 10000 ms while the window is fromMs..toMs; the URI is built from fromMs,
     * so the two clips that start at 0 share one.
     */
    private fun clip(fromMs: Long, toMs: Long) = VideoRecordRange(
        durationMs = 10000, speed = 1f, sourceUri = Uri.parse("file:///clips/$fromMs.mp4"),
        playFromMs = fromMs, playToMs = toMs,
        drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
    )

    @Test
    fun dragMovesBetweenPositionsAndDropReportsTheItem() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tapped = mutableListOf<Int>()
        val adapter = VideoRecordRangeAdapter(noImages, seconds) { tapped += it }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
        activity.setContentView(list)
        // Only the first item is checked; the middle clip, 1000..6000 ms, has a trimmed length of
        // 5000 ms ("5s") against a 10000 ms source ("10s").
        adapter.submitList(listOf(CheckableData(clip(0, 3000), true), CheckableData(clip(1000, 6000), false), CheckableData(clip(0, 2000), false)))
        // Lets the submitted list reach the adapter before the layout below.
        ShadowLooper.idleMainLooper()
        // Raw ints used as MeasureSpecs carry the UNSPECIFIED mode with sizes 2000 and 400; the
        // layout that follows creates the holders the lookups below need.
        list.measure(2000, 400); list.layout(0, 0, 2000, 400)

        val events = mutableListOf<String>()
        val callback = TimelineItemTouchCallback(object : TimelineItemTouchCallback.TimelineActionCallback {
            override fun onItemMoved(fromPosition: Int, toPosition: Int) { events += "move $fromPosition>$toPosition" }
            override fun onItemSelectionChanged(position: Int, isSelected: Boolean) { events += "select $position $isSelected" }
            // Reordering is allowed only while there is more than one item; here there are three.
            override fun isReorderable() = adapter.itemCount > 1
        })
        val first = list.findViewHolderForAdapterPosition(0)!!
        val last = list.findViewHolderForAdapterPosition(2)!!

        // Each thumb shows its trimmed length, not the source length.
        assertEquals("5s", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.thumbDurationText).text)
        assertTrue(callback.onMove(list, first, last))
        // A move onto its own position returns false and adds no event, as the list of events
        // checks.
        assertFalse(callback.onMove(list, last, last))
        // Dropping the holder is what reports the deselection of position 2.
        callback.clearView(list, last)
        assertEquals(listOf("move 0>2", "select 2 false"), events)

        // Taps closer together than the click throttle are dropped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        last.itemView.findViewById<ImageView>(R.id.thumbImageView).performClick()
        // The tap reports the adapter position of the tapped thumb, here the last one.
        assertEquals(listOf(2), tapped)
    }
}
