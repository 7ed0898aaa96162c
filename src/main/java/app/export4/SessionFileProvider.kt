/*
 * Supplies the session text file, creating the session directory and the file on first access. If
 * the directory is missing while the root directory already lists a matching plain file, it throws
 * FileStoreException instead of creating the folder.
 */
package app.export4

import app.media.gallery.CacheFileProvider
import app.media.gallery.BaseDraftManager
import app.media.gallery.FileStoreException
import java.io.File

class SessionFileProvider(
    private val storageProviderFactory: BaseDraftManager,
) : CacheFileProvider {
    override val file: File get() {
        // If listing the root returns null or finds no match, the directory is created with
        // mkdirs.
        if (!storageDir().exists()) {
            // A matching session file in the root directory means the folder should already exist
            storageProviderFactory.sessionDirectories().rootDir
                .listFiles()
                ?.let { files ->
                    files.any { !it.isDirectory && "session.txt".contains(it.name) }
                }
                ?.takeIf { it }
                ?.let { throw FileStoreException("Cannot initialize session. Folder is not created.") }
                ?:storageDir().mkdirs()
        }
        return File(storageDir(), "session.txt").apply {
            // The file is created only when missing, so existing contents are kept.
            if (!exists()) {
                createNewFile()
            }
        }
    }

    private fun storageDir(): File {
        return storageProviderFactory.sessionDirectories().sessionDir
    }
}
