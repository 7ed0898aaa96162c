/*
 * Presses and releases items of EffectsAdapter inside a real RecyclerView in a Robolectric
 * activity, and checks which EffectCallback events result. effectList creates the activity,
 * attaches the adapter with the recording callback, submits the effects and lays the list out.
 * touch then sends raw down and up events to a child view. Each test compares the whole events
 * list in order, and that list starts empty because JUnit makes a new test instance for every test
 * method.
 */
package app.effects

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callback.EffectCallback
import com.fenriro.sdk.core.effects.Effect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EffectsAdapterTest {

    /**
     * Callback events in the order they arrive, such as "selected glitch". Both tests compare the
     * whole list, so an extra or reordered event fails them.
     */
    private val events = mutableListOf<String>()

    private val callback = object : EffectCallback {
        override fun onEffectSelected(effect: Effect) { events += "selected ${effect.title}" }
        override fun onEffectReleased(effect: Effect) { events += "released ${effect.title}" }
        override fun onDownloadRequested(effect: Effect) { events += "download ${effect.title}" }
    }

    /**
     * Down time and event time are both the current uptime. The point (10, 10) lies inside the
     * first child, which is laid out at the list's left edge.
     */
    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    private fun effectList(vararg effects: Effect): RecyclerView {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val adapter = EffectsAdapter().apply { actionCallback = callback }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
        }
        activity.setContentView(list)
        adapter.submitList(effects.toList())
        // Drains the main looper so any update posted by submitList is applied before layout.
        // Without it the list could still be empty when measured.
        ShadowLooper.idleMainLooper()
        // An exact 1080x200 measure and layout makes the RecyclerView bind and place its children.
        // Without layout, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 200)
        return list
    }

    @Test
    fun pressingAVisualEffectAppliesItAndReleasingEndsIt() {
        val list = effectList(Effect(title = "glitch", typeId = 2001), Effect(title = "slow", typeId = 2002))

        touch(list.getChildAt(0), MotionEvent.ACTION_DOWN)
        // Runs main-looper work due within 300 ms while the finger stays down, so delayed
        // callbacks fire before ACTION_UP.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        touch(list.getChildAt(0), MotionEvent.ACTION_UP)

        // Both effects fit in the 1080 px width, so two children exist.
        assertEquals(2, list.childCount)
        assertEquals(listOf("selected glitch", "released glitch"), events)
    }

    @Test
    fun effectNotYetOnTheDeviceIsDownloadedInsteadOfApplied() {
        // This effect carries a remote effectUri. A press on it yields only a download request,
        // with no selected or released event.
        val list = effectList(Effect(title = "mask", typeId = 1001, effectUri = Uri.parse("https://example.org/masks/mask.zip")))

        touch(list.getChildAt(0), MotionEvent.ACTION_DOWN)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        touch(list.getChildAt(0), MotionEvent.ACTION_UP)

        assertEquals(listOf("download mask"), events)
    }
}
