/*
 * Uses the EditorApi and BaseDraftManager from the app's Koin context. It writes small clip files
 * into the session's movies folder. The tests apply and remove record ranges and check the
 * secondary (trimmer) and primary (editor) entries. They also clear the cache, restore a trimmed
 * and split session through SessionManager, drop an empty trimmer entry, export a clip copy, and
 * refuse a session file whose folder is missing. tearDown stops Koin after each test.
 */
package app.editor2

import android.net.Uri
import app.draft.SessionManager
import app.media.gallery.BaseDraftManager
import app.media.gallery.FileStoreException
import app.media.gallery.SessionType
import app.media2.ViewMode
import app.transitions.VideoTrimmerFragment
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import com.fenriro.sdk.ve.flow.awaitRestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The editor session (Koin's EditorApi, started by the app) saved to and read back from its file. */
@RunWith(RobolectricTestRunner::class)
class EditorSessionTest {

    private lateinit var api: EditorApi
    private lateinit var dirs: BaseDraftManager

    /**
     * Both are fetched before each test, from the Koin context the app started.
     */
    @Before
    fun setUp() {
        api = GlobalContext.get().get()
        dirs = GlobalContext.get().get()
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * Writes 64 bytes, 0 to 63, into the movies folder and wraps them as a camera clip at speed 1
     * with pip applied.
     */
    private fun clip(name: String, durationMs: Long, rotation: Rotation = Rotation.ROTATION_0): VideoRecordRange {
        val file = File(dirs.sessionDirectories().moviesDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        return VideoRecordRange(durationMs = durationMs, speed = 1f, sourceUri = Uri.fromFile(file),
            rotation = rotation, type = ViewMode.CAMERA, pipApplied = true)
    }

    @Test
    fun trimmerAndEditorClipsAreSavedAndRestored() {
        val first = clip("a.mp4", 3_000, Rotation.ROTATION_90)
        val second = clip("b.mp4", 5_000)

        api.applyRecordRanges(listOf(first, second), emptyList())
        api.removeRecordRanges(listOf(second))

        // After the removal, the trimmer entry still lists both clips in order, with their
        // durations and the first clip's rotation. The editor entry lists only the removed clip,
        // which reports audio.
        val trimmer = api.secondaryControl!!
        assertEquals(SessionType.TRIMMER, trimmer.type)
        assertEquals(listOf(first.getContentUri(), second.getContentUri()), trimmer.videoRecords.map { it.contentUri })
        assertEquals(listOf(3_000L, 5_000L), trimmer.videoRecords.map { it.durationMs })
        assertEquals(Rotation.ROTATION_90, trimmer.videoRecords[0].rotation)
        val editor = api.primaryControl!!
        assertEquals(SessionType.EDITOR, editor.type)
        assertEquals(listOf(second.getContentUri()), editor.videoRecords.map { it.contentUri })
        assertEquals(true, editor.videoRecords[0].hasAudio())

        // a fresh session file keeps the trimmer entry only
        api.clearCache()
        assertNull(api.primaryControl)
        assertEquals(2, api.secondaryControl!!.videoRecords.size)
    }

    @Test
    fun trimmedAndSplitClipsComeBackFromTheLastSession() {
        val b = clip("b.mp4", 4_000)
        val a = clip("a.mp4", 3_000)
        // Clip b is split at 1500 and 1501, and clip a is trimmed to 500 to 2500. The bounds left
        // unset come back as 0 and b's full 4000 ms.
        api.applyRecordRanges(listOf(b.copy(playToMs = 1_500), b.copy(playFromMs = 1_501), a.copy(playFromMs = 500, playToMs = 2_500)), emptyList())

        val sessions = GlobalContext.get().get<SessionManager>()
        // forceRestore makes the last session load, and awaitRestore waits for the result.
        sessions.loadLastSession(forceRestore = true)
        val restored = awaitRestore(sessions)
        val trimmer = restored!!.session.filterIsInstance<VideoTrimmerFragment>().single()
        val ranges = trimmer.requireArguments().getParcelable<VideoRangeList>("EXTRA_VIDEO_LIST")!!.data
        assertEquals(listOf(0L..1_500L, 1_501L..4_000L, 500L..2_500L), ranges.map { it.getPlayFromMs()..it.getPlayToMs() })
    }

    @Test
    fun trimmerEntryWithoutClipsIsDropped() {
        // Applying no clips must leave no trimmer entry, either in memory or in the session file.
        api.applyRecordRanges(emptyList(), emptyList())

        assertNull(api.secondaryControl)
        assertNull(SessionJsonSerializer.getTrimmer(api.file))
    }

    @Test
    fun exportedClipIsACopyInTheSessionFolder() {
        val source = clip("c.mp4", 2_000)

        // The export must be a byte-for-byte copy placed in the session's cache folder, keeping
        // the 2000 ms source duration.
        val exported = api.exportRecordRange(source)

        val copy = File(exported.getContentUri().path!!)
        assertEquals(api.cacheDirectory, copy.parentFile)
        assertEquals(File(source.getContentUri().path!!).readBytes().toList(), copy.readBytes().toList())
        assertEquals(2_000L, exported.getSourceDurationMs())
    }

    /**
     * With the session folder deleted and a stray session.txt left in the root folder, reading
     * api.file must throw FileStoreException.
     */
    @Test(expected = FileStoreException::class)
    fun sessionFileIsRefusedWhenItsFolderIsGoneButAStrayFileIsLeft() {
        val layout = dirs.sessionDirectories()
        layout.sessionDir.deleteRecursively()
        File(layout.rootDir, "session.txt").writeText("{}")

        api.file
    }
}
