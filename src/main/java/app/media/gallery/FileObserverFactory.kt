/*
 * Creates a FileObserver that passes every event code and path straight to a callback. The API
 * level decides which FileObserver constructor is used. On API 29 and later it takes the File
 * directly; below that it takes the absolute path string. Both branches forward events the same
 * way.
 */
package app.media.gallery

import android.os.Build
import android.os.FileObserver
import androidx.annotation.RequiresApi
import java.io.File

object FileObserverFactory {

    fun createObserver(
        file: File,
        mask: Int,
        callback: (event: Int, path: String?) -> Unit
    ): FileObserver {
        // Only this branch references FileEventObserver, so its File constructor is never reached
        // below API 29.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileEventObserver(file, mask, callback)
        } else {
            // FileObserver(String, Int) is deprecated since API 29
            @Suppress("DEPRECATION")
            object : FileObserver(file.absolutePath, mask) {
                override fun onEvent(event: Int, path: String?) {
                    callback(event, path)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private class FileEventObserver(
        file: File,
        mask: Int,
        private val callback: (event: Int, path: String?) -> Unit
    ) : FileObserver(file, mask) {
        override fun onEvent(event: Int, path: String?) {
            callback(event, path)
        }
    }
}
