/*
 * Tests CameraSessionHelper's handling of clip files in the current draft folder: taking in a
 * finished clip, dropping empty clips, and clearing everything. The draft manager, file-name
 * helper, duration reader, aspect-ratio provider and context are real. The serializer is a proxy
 * that logs each call as "name(args)" in serializerCalls, and the tests compare that log.
 */
package camera

import android.net.Uri
import app.media.MediaDurationReader
import app.media.MediaFileNameHelper
import app.media.gallery.DraftManager
import app.media.gallery.DualSource
import app.media.gallery.SessionSerializer
import app.media.gallery.TrackStore
import app.media2.DefaultAspectRatioProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import camera.viewmodel.CameraVideoDetails
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraSessionHelperTest {

    /**
     * Fresh for each test instance, so each test sees only its own serializer calls.
     */
    private val serializerCalls = mutableListOf<String>()
    private val draftManager = KoinPlatform.getKoin().get<DraftManager>()

    /**
     * Builds a proxy whose every method returns null. It fills the constructor slots for
     * collaborators these tests do not check.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    private val helper = CameraSessionHelper(
        draftManager, MediaFileNameHelper(), unused<DualSource>(), unused<TrackStore>(),
        unused<MediaSizeResolver>(), unused<ResolutionProvider>(),
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SessionSerializer::class.java)) { _, m, args ->
            serializerCalls += m.name + args.orEmpty().joinToString(prefix = "(", postfix = ")"); null
        } as SessionSerializer,
        RuntimeEnvironment.getApplication(), MediaDurationReader(), DefaultAspectRatioProvider()
    )
    /**
     * The helper's output file is the draft folder. mkdirs makes sure it exists before the tests
     * write clips into it.
     */
    private val dir = helper.getOutputFile().apply { mkdirs() }

    @Test
    fun clipsLandInTheDraftFolderAndDeletingTheLastOneRemovesItsFile() {
        assertEquals(draftManager.currentDraftFlow.value.dir, dir)
        val clip = File(dir, "1.mp4").apply { writeBytes(ByteArray(16)) }

        // Passing a clip's details removes the clip file and hands its uri to the serializer
        // through saveTrackUri.
        helper.setListener(CameraVideoDetails(durationMs = 1000, speed = 1f, sourceUri = Uri.fromFile(clip), pipApplied = false))

        assertFalse(clip.exists())
        assertEquals(listOf("saveTrackUri(${Uri.fromFile(clip)})"), serializerCalls)
    }

    @Test
    fun emptyClipsAreDroppedAndResetEmptiesTheFolder() {
        val empty = File(dir, "0.mp4").apply { createNewFile() }
        File(dir, "notes.txt").writeText("x")

        // The zero-byte clip yields no video record and is deleted.
        assertEquals(emptyList<Any>(), helper.getCurrentChunk().videoRecords)
        assertFalse(empty.exists())

        // clearAll reports true, removes every file including the non-video notes.txt, and calls
        // the serializer's clear() once.
        assertTrue(helper.clearAll())
        assertEquals(0, dir.listFiles()!!.size)
        assertEquals(listOf("clear()"), serializerCalls)
    }
}
