/*
 * Copies an input stream into the file at a path, closing both streams, and returns the number of
 * bytes copied.
 */
package app.belnoro

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

fun copyTo(from: InputStream, to: String): Long {
    return copyStreamToFile(from, to)
}

private fun copyStreamToFile(input: InputStream, path: String): Long {
    return input.use {
        FileOutputStream(File(path)).use { output ->
            it.copyTo(output)
        }
    }
}
