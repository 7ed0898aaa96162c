package app.audio.decode

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

// Helper class for command-line execution
class FFmpegRunner(context: Context) {
    /**
     * The ffmpeg binary ships as a .so file in the app's native library directory.
     */
    private val nativeLibDir = context.applicationInfo.nativeLibraryDir

    /**
     * Helper for command-line execution
     *
     * @param cmd ffmpeg command line params
     * @return process for results handling
     * @exception FFmpegException if the process could not be started
     **/
    fun execute(vararg cmd: String): Process {
        Log.d("FFMPEG","FFmpeg execute cmd: ${cmd.joinToString(separator = " ")}")
        val ffmpegExec = File(nativeLibDir, "libffmpegexec.so")
        val command = arrayOf(ffmpegExec.absolutePath, *cmd)

        return try {
            // The env array replaces the child's whole environment, so only LD_LIBRARY_PATH is
            // set. It lets the binary load the other libraries in that directory.
            Runtime.getRuntime()
                .exec(command, arrayOf("LD_LIBRARY_PATH=${nativeLibDir}"))
        } catch (e: IOException) {
            // The process is returned without waiting. Callers must call waitFor and read its
            // output streams.
            throw FFmpegException("Error during ffmpeg execution", e)
        }
    }

    companion object
}
