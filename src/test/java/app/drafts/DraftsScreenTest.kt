/*
 * Exercises drafts through the drafts screen and through DraftManager directly. Most tests call
 * startDi. That waits for the app's analytics initializer, writes a three-draft sessions.json,
 * builds a DraftManagerImpl from proxies for RecordingSession and EditorApi, and binds it over the
 * app's Koin context. The screen tests launch the drafts fragment in a Host that records each
 * draft it is asked to open. They poll the RecyclerView until background loading settles, then
 * click through open and delete. The last test skips startDi and uses the app's own Koin graph to
 * save and reopen a draft through VideoCreationViewModel.
 */
package app.drafts

import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.decode.FFmpegRunner
import app.audio.decode.GifMaker
import app.draft.SessionManager
import app.draft.DraftManagerImpl
import app.editor2.EditorApi
import app.export.draft.VideoCreationViewModel
import app.export3.ExportController
import app.media.VideoDetails
import app.media.gallery.DraftConsumer
import app.media.gallery.DraftManager
import app.media.gallery.Session
import app.media.gallery.UriHelper
import app.media2.ImageLoader
import app.media2.ViewMode
import app.progress.DraftsFragmentLauncher
import app.resources.EditorIds
import app.transitions.VideoTrimmerFragment
import app.ui.ViewIds
import camera.RecordingSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import com.fenriro.sdk.core.data.Draft
import com.fenriro.sdk.export.data.ExportResult
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Stack

@RunWith(RobolectricTestRunner::class)
class DraftsScreenTest {

    /**
     * Each draft passed to consume is recorded in opened, in call order.
     */
    class Host : FragmentActivity(), DraftConsumer {
        val opened = mutableListOf<Draft>()

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }

        override fun consume(draft: Draft) {
            opened += draft
        }
    }

    private val ctx = RuntimeEnvironment.getApplication()
    private val sessions = File(ctx.filesDir, "sessions")

    // The clips the camera session of the current draft holds
    private val clips = mutableListOf<VideoDetails>()
    /**
     * Set in startDi. The EditorApi proxy reads it only when called, so the manager must exist
     * before any cache-directory or file request reaches that proxy.
     */
    private lateinit var manager: DraftManager

    /** Writes sessions.json the way the app keeps it: three drafts, the first one current. */
    private fun writeDrafts() {
        sessions.mkdirs()
        // Each timestamp gets a folder named after it, holding a session.txt that points back at
        // the folder. Durations are the timestamp times two: 1000 → 2000 ms, 2000 → 4000 ms and
        // 3000 → 6000 ms.
        val list = listOf(1_000L, 2_000L, 3_000L).map { ts ->
            val dir = File(sessions, ts.toString()).apply { mkdirs() }
            File(dir, "session.txt").writeText(JSONObject().put("dir", dir.absolutePath).toString())
            JSONObject().put("sameDayIndex", 1).put("preview", "").put("created_at", ts)
                .put("dir", dir.absolutePath).put("duration", ts * 2)
        }
        // "current": 0 makes the 1000 draft the current one.
        File(sessions, "sessions.json").writeText(
            JSONObject().put("current", 0).put("available", org.json.JSONArray(list)).toString()
        )
    }

    /**
     * Unlike the proxy in the cover test, this one answers from the method name alone.
     */
    private inline fun <reified T> proxy(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m.name) } as T

    private fun startDi() {
        // The app's analytics initializer (created at start) builds the app's draft manager on an IO thread,
        // which writes a one-draft sessions.json when it finds none: let it finish before the drafts are written.
        runBlocking { GlobalContext.get().get<Job>(named("analyticsInitializer")).join() }
        writeDrafts()
        // Every RecordingSession call answers with a fresh Stack. It is empty when there are no
        // clips, and otherwise holds one Session of the first SessionType with a copy of clips.
        val recording = proxy<RecordingSession> {
            Stack<Session>().apply { if (clips.isNotEmpty()) push(Session(app.media.gallery.SessionType.values()[0], clips.toList(), null)) }
        }
        // The cache folder and session file are resolved under the current draft's folder at each
        // call, so they follow setCurrentDraft.
        val editorApi = proxy<EditorApi> { name ->
            when (name) {
                "getCacheDirectory" -> File(manager.currentDraftFlow.value.dir, "cache")
                "getFile" -> File(manager.currentDraftFlow.value.dir, "session.txt")
                else -> null
            }
        }
        // The lazy wrappers defer the proxies until the manager first needs them.
        manager = DraftManagerImpl(ctx.filesDir, UriHelper(), lazy { recording }, lazy { editorApi }, GifMaker(FFmpegRunner(ctx)), ctx)
        // over the app's Koin: the app's draft manager read sessions.json before the drafts were written
        loadKoinModules(module {
            single { manager }
            // Image loading is answered with null for every call.
            factory<ImageLoader> { proxy<ImageLoader> { null } }
        })
    }

    @After
    fun tearDown() = stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The drafts load and the list's diff run on background threads: wait for their result. */
    private fun awaitCount(list: RecyclerView, count: Int) {
        // Polls every 20 ms for up to 20 s, idling the main looper each time so posted results
        // reach the adapter. The final assert reports the count if the deadline passes.
        val deadline = System.currentTimeMillis() + 20_000
        while (list.adapter!!.itemCount != count && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        assertEquals(count, list.adapter!!.itemCount)
    }

    /**
     * The 2 s clock advance before each click keeps it from being treated as a repeat of the last
     * one.
     */
    private fun click(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        view.performClick()
        idle()
    }

    @Test
    fun draftsScreenListsOpensAndDeletesDrafts() {
        startDi()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // Launches with an empty Intent and a no-op callback.
        DraftsFragmentLauncher().launch(WeakReference(host), android.content.Intent()) {}
        idle()
        val fragment = host.supportFragmentManager.findFragmentByTag("DraftsFragment") as DraftsFragment
        val list = fragment.requireView().findViewById<RecyclerView>(app.R.id.draftsRecyclerView)
        // A real size and layout are needed before the RecyclerView creates any view holders.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920); idle()

        // The current draft is left out; the others come newest first with their durations.
        awaitCount(list, 2)
        // Lays out again once the items have arrived, so position 0 has a view holder to look up.
        list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The newest other draft is 3000, with 3000 × 2 = 6000 ms shown as 0:06.0.
        assertEquals("0:06.0", first.findViewById<TextView>(EditorIds.draftItemDurationText).text.toString())

        // A tap on the preview hands the draft to the host to open it.
        click(first.findViewById(EditorIds.draftItemThumbnailImage))
        // Position 0 is the 3000 draft. Position 1, used below, is the 2000 draft.
        assertEquals(listOf(3_000L), host.opened.map { it.creationTimestampMs })

        // Options → Delete → confirm removes the draft and its files.
        click(list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(EditorIds.draftOptionsButton))
        // The options button opens a popup window, so its content view holds the delete entry.
        val popup = shadowOf(ctx).latestPopupWindow
        click(popup.contentView.findViewById(EditorIds.draftOptionsDeleteButton))
        // The confirmation dialog is a child fragment of the drafts fragment.
        val dialog = fragment.childFragmentManager.findFragmentByTag("EditorAlertDialogFragment")!!
        click(dialog.requireView().findViewById(ViewIds.alertPositiveButton))

        // Only the 2000 draft is gone, from the manager's list, from disk and from sessions.json.
        // The current 1000 draft stays in the manager, so the screen then shows one item.
        assertEquals(listOf(1_000L, 3_000L), manager.draftsFlow.value.map { it.creationTimestampMs })
        assertFalse(File(sessions, "2000").exists())
        assertFalse(File(sessions, "sessions.json").readText().contains("\"created_at\":2000"))
        awaitCount(list, 1)
    }

    /**
     * At 360 dp wide and 160 dp cells, 360 / 160 = 2.25, so the grid must have 2 columns. Native
     * graphics mode measures text with the real font, which makes the line counts below
     * meaningful.
     */
    @Test
    @Config(qualifiers = "w360dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured by its font
    fun draftCellsAre160dpColumnsWithTheNameAndDurationOnOneLineEach() {
        startDi()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        DraftsFragmentLauncher().launch(WeakReference(host), android.content.Intent()) {}
        idle()
        val list = host.findViewById<RecyclerView>(app.R.id.draftsRecyclerView)
        awaitCount(list, 2)
        idle()

        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        val cell = list.findViewHolderForAdapterPosition(0)!!.itemView
        for (id in listOf(EditorIds.draftItemNameText, EditorIds.draftItemDurationText)) {
            assertEquals(1, cell.findViewById<TextView>(id).lineCount)
        }
    }

    @Test
    fun duplicateCopiesFilesAndPointsEditsAtTheCopy() {
        startDi()
        val source = manager.draftsFlow.value.first { it.creationTimestampMs == 3_000L }

        // copy must give the new draft the source as its parent and its own folder. The copy's
        // session.txt must name the new folder instead of the source's path, and the copy must be
        // added to draftsFlow.
        val copy = manager.copy(source)

        assertEquals(source, copy.parent)
        assertTrue(copy.dir.exists())
        val edits = File(copy.dir, "session.txt").readText()
        assertTrue(edits.contains(copy.dir.name))
        assertFalse(edits.contains(source.dir.absolutePath))
        assertTrue(manager.draftsFlow.value.any { it.creationTimestampMs == copy.creationTimestampMs })
    }

    @Test
    fun leavingADraftStoresTheClipsDurationsNotTheirSizes() {
        startDi()
        // Two clips of 1500 and 2500 ms, each 5 MB in size.
        clips += listOf(1_500L, 2_500L).map { ms ->
            proxy<VideoDetails> { name ->
                when (name) {
                    "getDurationMs" -> ms
                    "getSizeBytes" -> 5_000_000L
                    "getContentUri" -> android.net.Uri.EMPTY
                    "getRotation" -> com.fenriro.sdk.core.Rotation.ROTATION_0
                    else -> null
                }
            }
        }
        val other = manager.draftsFlow.value.first { it.creationTimestampMs == 2_000L }

        // Switching away from the current 1000 draft stores its duration as the clips' total, 1500
        // + 2500 = 4000 ms, not their byte sizes.
        manager.setCurrentDraft(other)

        assertEquals(other.creationTimestampMs, manager.currentDraftFlow.value.creationTimestampMs)
        assertEquals(4_000L, manager.draftsFlow.value.first { it.creationTimestampMs == 1_000L }.durationMs)
    }

    @Test
    fun currentDraftIsTheStoredOneAndAddsNoDraft() {
        startDi()
        // Index 0 of sessions.json is the 1000 draft, so getCurrentDraft must return it and leave
        // the list at three drafts.
        val current = manager.draftsFlow.value.first { it.creationTimestampMs == 1_000L }

        assertEquals(current.dir, manager.getCurrentDraft().dir)
        assertEquals(3, manager.draftsFlow.value.size)
    }

    @Test
    fun openingADraftLoadsItsSessionAsItsScreens() {
        // This test uses the app's own Koin context, so it only waits for the analytics
        // initializer before using its bindings.
        val koin = GlobalContext.get()
        runBlocking { koin.get<Job>(named("analyticsInitializer")).join() }
        val drafts = koin.get<DraftManager>()
        val clip = Uri.fromFile(File(ctx.filesDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        // Records one 3000 ms gallery clip in the editor session before saving a copy of the
        // current draft.
        koin.get<EditorApi>().applyRecordRanges(listOf(VideoRecordRange(durationMs = 3000, speed = 1f, sourceUri = clip, type = ViewMode.GALLERY, pipApplied = false)), emptyList())
        val saved = drafts.copy()
        // The entry activity's view model with the app's parts but the export controller, whose task reads the licence
        val exports = proxy<ExportController> { if (it == "getExportResult") MutableLiveData<ExportResult>() else false }
        // Every dependency except the export proxy comes from Koin, with qualifiers where several
        // bindings share a type. The drafts manager passed in is the same one that made the copy.
        val viewModel = VideoCreationViewModel(ctx, koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), exports, koin.get(), koin.get(),
            koin.get(), koin.get(), koin.get(named("videoDataValidator")), koin.get(named("imageDataValidator")), koin.get(), koin.get(),
            koin.get(), drafts, koin.get(named("draftsContentProvider")), koin.get(), koin.get(), koin.get(), koin.get(), koin.get())

        viewModel.openDraft(saved)

        val sessions = koin.get<SessionManager>()
        val deadline = System.currentTimeMillis() + 10_000
        // Opening the draft publishes the session asynchronously, so this waits up to 10 s for it.
        while (sessions.getSessionLiveData().value == null && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle() }
        // The restored session must contain exactly one trimmer screen, whose arguments carry the
        // saved clip's URI.
        val trimmer = sessions.getSessionLiveData().value!!.peekContent().session.filterIsInstance<VideoTrimmerFragment>().single()
        assertEquals(listOf(clip), trimmer.requireArguments().getParcelable<VideoRangeList>("EXTRA_VIDEO_LIST")!!.data.map { it.getContentUri() })
    }
}
