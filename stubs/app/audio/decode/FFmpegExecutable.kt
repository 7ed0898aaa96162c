// Stand-in for the ffmpeg executable the app ships in its native library directory as
// libffmpegexec.so (run by FFmpegRunner for GifMaker and EqualizerFilter), which cannot be had
// here: Debian's ffmpeg (package ffmpeg) is linked there under that name. Where no installer has
// set the native library directory (Robolectric), it is set to <dataDir>/lib as Android does.
package app.audio.decode

import android.content.Context
import java.io.File
import java.nio.file.Files

object FFmpegExecutable {

    private const val EXEC_NAME = "libffmpegexec.so"

    /** Links ffmpeg from the PATH into the native library directory; returns the linked file. */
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
            Files.createSymbolicLink(exec.toPath(), ffmpeg.toPath())
        }
        return exec
    }
}
