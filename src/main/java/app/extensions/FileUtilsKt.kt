/*
 * Helpers that clear a directory's contents, describe a path recursively as text, drop files
 * matching a predicate from an array, and write bytes with I/O errors turned into a false result.
 * deleteInvalidFiles calls describeFile to log each file it removes.
 */
package app.extensions

import android.system.ErrnoException
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

fun File.deleteSubfiles(): Boolean {
    var successful = true
    val subdirectories = listFiles()
    // listFiles returns null for a non-directory or on an I/O error; that case and an empty
    // directory both count as success.
    if (subdirectories.isNullOrEmpty()) {
        Log.d("FileEx", "Dir = $this does not have subdirectories nor files to delete")
    } else {
        // Deletion goes on after a failure, so one file that cannot be deleted makes the result
        // false without stopping the rest.
        subdirectories.forEach { file ->
            if (!file.deleteRecursively()) {
                successful = false
                Log.w("FileEx", "File $file is not deleted!")
            }
        }
    }
    return successful
}


fun File.describeFile(): String {
    return StringBuilder().apply {
        append("path = [")
        append(absolutePath)
        append("]")
        append(", exists = [")
        append(exists().toString())
        append("]")
        if (!isDirectory) {
            append(", length = [")
            append(length())
            append("]")
        }
        if (isDirectory) {
            listFiles()?.let {
                if (it.isEmpty()) {
                    append(", no subdirectories")
                } else {
                    it.forEach { file ->
                        append("\n")
                        append(file.describeFile())
                    }
                }
            } ?: run { append(", no subdirectories") }
        }
    }.toString()

}

fun Array<File>.deleteInvalidFiles(predicate: (File) -> Boolean): Array<File> {
    return asIterable().run {
        // The predicate marks files to drop: for [a, b, c] where only b matches, b is deleted and
        // [a, c] is returned.
        val invalidFiles = filter(predicate)
        invalidFiles.forEach {
            Log.w("FileEx", "File = ${it.describeFile()} is not valid!")
            it.delete()
        }
        minus(invalidFiles).toTypedArray()
    }
}

fun RandomAccessFile.writeBytesSafely(byteArray: ByteArray): Boolean {
    return try {
        write(byteArray)
        true
    } catch (e: ErrnoException) {
        Log.e("FileExt", "Can not write to file", e)
        false
    } catch (e: IOException) {
        Log.e("FileExt", "Can not write to file", e)
        false
    }
}
