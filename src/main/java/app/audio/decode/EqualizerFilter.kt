/*
 * Applies an audio filter graph to src with ffmpeg, writing dest as 16-bit PCM and overwriting it.
 */
package app.audio.decode

import android.util.Log
import java.io.File

// Equalizer
class EqualizerFilter(private val runner: FFmpegRunner) {

    fun applyFilter(
        src: File,
        dest: File,
        filterGraph: String
    ): Boolean = runner.execute(
        "-y",
        "-i", src.absolutePath,
        "-af", filterGraph,
        "-c:a", "pcm_s16le",
        dest.absolutePath
    ).apply {
        val err = errorStream.bufferedReader().use { it.readText() }
        val code = waitFor()
        inputStream.close()
        outputStream.close()
        if (code != 0) {
            Log.e("Equalizer", "ERROR $err")
        } else {
            // Non-local return from applyFilter; a nonzero exit code falls through to run, which
            // yields false.
            return true
        }
    }.run { false }
}
