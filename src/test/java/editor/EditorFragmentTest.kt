package editor

import androidx.fragment.app.FragmentActivity
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.veui.domain.EditorArgs
import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The editor screen in a plain host activity: it stops where it builds its preview player, at the licence refusal. */
@RunWith(RobolectricTestRunner::class)
class EditorFragmentTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun editorStopsAtTheLicenceRefusal() {
        loadKoinModules(editorTestModule())
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = EditorFragment.newInstance(EditorArgs(VideoRangeList(emptyList()), pipApplied = false))

        val error = assertThrows(Exception::class.java) {
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, "EditorFragment").commitNow()
        }
        val root = generateSequence<Throwable>(error) { it.cause }.last()
        assertTrue(root is IllegalArgumentException && root.message!!.startsWith("Video Editor License is unknown!"))
    }
}
