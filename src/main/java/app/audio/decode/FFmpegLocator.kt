/*
 * Holds the app's native library directory path from its application info.
 */
package app.audio.decode

import android.content.Context

// Determine native lib accessor
class FFmpegLocator(context: Context) {

    private val nativeLibDir = context.applicationInfo.nativeLibraryDir

    companion object
}
