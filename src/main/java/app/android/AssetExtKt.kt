/*
 * Loads an asset from the receiver AssetManager, either into memory as a direct ByteBuffer or
 * streamed into a file.
 */
package app.android

import android.content.res.AssetManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer

fun /* app.android. */AssetManager.readBytes(sourcePath: String): ByteBuffer = open(sourcePath).use { input ->
    val output = ByteArrayOutputStream()
    input.copyTo(output, 10240)

    ByteBuffer
        .allocateDirect(output.size())
        .put(output.toByteArray())
        .apply { (this as Buffer).rewind() }
}

fun /* app.android. */AssetManager.copyTo(sourcePath: String, dest: File) {
    var input: InputStream? = null
    var output: OutputStream? = null
    try {
        input = open(sourcePath)
        output = FileOutputStream(dest)
        input.copyTo(output)
    } finally {
        // Each close is null-guarded because open or FileOutputStream may throw before both
        // streams exist.
        input?.close()
        output?.flush()
        output?.close()
    }
}
