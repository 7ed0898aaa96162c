// Stand-in for the ffmpeg executable the app ships in its native library directory as
// libffmpegexec.so (run by FFmpegRunner for GifMaker and EqualizerFilter), which cannot be had
// here: a script under that name runs Debian's ffmpeg (package ffmpeg) with -nostdin, so it never
// waits for input (FFmpegRunner leaves stdin open; an existing output without -y is refused, not
// asked about). Where no installer has set the native library directory (Robolectric), it is set
// to <dataDir>/lib as Android does.
package app.audio.decode

import android.content.Context
import java.io.File

object FFmpegExecutable {

    private const val EXEC_NAME = "libffmpegexec.so"

    /** Puts ffmpeg from the PATH into the native library directory; returns the file there. */
    @JvmStatic
    fun link(context: Context): File {
        val info = context.applicationInfo
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = File(info.dataDir ?: context.filesDir.parent, "lib").path
        }
        val dir = File(info.nativeLibraryDir).apply { mkdirs() }
        val exec = File(dir, EXEC_NAME)
        if (!exec.exists()) {
            val ffmpeg = System.getenv("PATH").orEmpty().split(File.pathSeparator)
                .map { File(it, "ffmpeg") }
                .firstOrNull { it.canExecute() }
                ?: throw IllegalStateException("ffmpeg is not installed")
            exec.writeText("#!/bin/sh\nexec '${ffmpeg.path}' -nostdin \"\$@\"\n")
            exec.setExecutable(true)
        }
        return exec
    }
}
