/*
 * Checks when SessionDirectories makes its folders under a draft root in the app's files folder:
 * the session folder at construction, the media folders only when first read, and the audio folder
 * beside the session folder.
 */
package app.media.gallery

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SessionDirectoriesTest {

    private val root: File =
        File(RuntimeEnvironment.getApplication().filesDir, "draft")

    @Test
    fun sessionFolderIsMadeAtOnceAndMediaFoldersOnFirstUse() {
        val dirs = SessionDirectories(UriHelper(), root)

        assertEquals(File(root, "session"), dirs.sessionDir)
        assertTrue(dirs.sessionDir.isDirectory)
        // This check must come before moviesDir is read, since reading it makes the folder.
        assertFalse(File(dirs.sessionDir, "movies").exists())

        assertTrue(dirs.moviesDir.isDirectory)
        assertEquals(dirs.sessionDir, dirs.cameraDir.parentFile)
        // audio lies beside the session folder, not in it
        assertEquals(File(root, "audio"), dirs.audioDir)
        assertTrue(dirs.audioDir.isDirectory)
    }
}
