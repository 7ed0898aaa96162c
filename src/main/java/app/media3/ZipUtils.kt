/*
 * Extracts a zip archive into the directory that holds it, skipping macOS metadata entries and
 * rejecting entries whose canonical path leaves that directory. Directories are recreated empty
 * the first time they are seen, and files are streamed through a 1 KB buffer. The archive must
 * produce a folder named like the zip without its extension, and that folder is returned.
 */
package app.media3

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

private val IGNORED_NAMES = setOf("__MACOSX", ".DS_Store")

/**
 * For example, "__MACOSX/a/b" and "fx/.ds_store" both match, since case is ignored.
 */
private fun isIgnored(filename: String): Boolean {
    for (name in IGNORED_NAMES) {
        for (segment in filename.split('/')) {
            if (segment.equals(name, ignoreCase = true)) {
                return true
            }
        }
    }

    return false
}

/**
 * A null path is ignored.
 */
private fun ensureDirectory(s: String?) {
    val d = File(s ?: return)
    if (!d.exists()) {
        d.mkdirs()
    }
}

@Throws(IOException::class, ZipSlipException::class, ZipException::class, NullPointerException::class)
fun unzip(zipFile: File): File {
    val inputStream = FileInputStream(zipFile)
    val buffer = ByteArray(1024)
    // Falls back to the zip path itself when the file has no parent.
    val targetDirectory = File(zipFile.parent ?: zipFile.path).canonicalPath
    ZipInputStream(BufferedInputStream(inputStream)).use {
        var ze: ZipEntry? = it.nextEntry
        // Canonical paths written so far; this tells whether an existing directory was already
        // filled by this archive.
        val extracted = HashSet<String>()
        while (ze != null) {
            val fileName = ze.name
            val newFile = File("$targetDirectory/$fileName")
            val newFileCanonical = newFile.canonicalPath

            // попытка извлечь условный "../../../../" и проверка корректности канонического пути
            if (newFileCanonical != targetDirectory &&
                !newFileCanonical.startsWith(targetDirectory + File.separator)
            ) {
                // For example, with target /data/fx, entry "../evil" resolves to /data/evil and
                // throws here.
                throw ZipSlipException()
            }
            // Each path segment of the entry name is compared with the ignored set, ignoring case.
            if (!isIgnored(fileName)) {
                if (ze.isDirectory) {
                    // An existing directory not yet written to by this extraction is removed first,
                    // so no stale files survive in it.
                    if (newFile.exists() &&
                        extracted.none { p -> p.startsWith(newFileCanonical + File.separator) }
                    ) {
                        newFile.deleteRecursively()
                    }
                    newFile.mkdirs()
                    extracted.add(newFileCanonical)
                } else {
                    ensureDirectory(newFile.parent)
                    FileOutputStream("$targetDirectory/$fileName").use { fos ->
                        var len: Int
                        while (it.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                        }
                    }
                    extracted.add(newFileCanonical)
                    // Ends this entry so that nextEntry starts cleanly at the next one.
                    it.closeEntry()
                }
            }
            ze = it.nextEntry
        }
        // For /data/fx/mask.zip this must be /data/fx/mask; an archive lacking that folder throws
        // ZipSlipException, even if its entries were extracted.
        val validDirectory = File("$targetDirectory/${zipFile.nameWithoutExtension}")
        val validDirectoryCanonical = validDirectory.canonicalPath
        if (!validDirectoryCanonical.startsWith(targetDirectory) || !validDirectory.exists()) {
            throw ZipSlipException()
        }
        return validDirectory
    }
}
