package editor

import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.editor2.EditorApi
import app.editor2.SessionJsonSerializer
import app.media2.ViewMode
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.veui.domain.EditorArgs
import com.fenriro.sdk.veui.domain.SerializableTimedEffectParams
import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The editor screen in a plain host activity: it stops where it builds its preview player, at the licence refusal. */
@RunWith(RobolectricTestRunner::class)
class EditorFragmentTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun editorOnARestoredSessionBringsItsEffectsBackAndStopsAtTheLicenceRefusal() {
        loadKoinModules(editorTestModule())
        // clips of 3 s and 2 s; the saved session holds a mask laid at 3300..4500 ms, on the second clip
        val clips = listOf(3_000L, 2_000L).map {
            VideoRecordRange(durationMs = it, speed = 1f, sourceUri = Uri.parse("file:///clip.mp4"), type = ViewMode.GALLERY, pipApplied = false)
        }
        SessionJsonSerializer.setData(GlobalContext.get().get<EditorApi>().file) {
            SessionJsonSerializer.SerializedEditorEffects(null, 1f, emptyList(), emptyList(),
                listOf(SerializableTimedEffectParams("UriEffect", 3_300, 1_200, 4, "file:///mask.zip")))
        }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = EditorFragment.newInstance(EditorArgs(VideoRangeList(clips), pipApplied = false), sessionWasRestored = true)

        val error = assertThrows(Exception::class.java) {
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "EditorFragment").commitNow()
        }
        val root = generateSequence<Throwable>(error) { it.cause }.last()
        assertTrue(root is IllegalArgumentException && root.message!!.startsWith("Video Editor License is unknown!"))

        shadowOf(Looper.getMainLooper()).idle()
        val mask = host.getViewModel<EditorViewModel>().editorSession().timedEffects().visualStack.single()
        assertTrue(mask.isActiveAt(TimeBundle(1, 700)))
    }
}
