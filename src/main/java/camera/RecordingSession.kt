/*
 * Manages one recording: its output file, a stack of recorded chunks with the current one, a
 * duration cap, and finalizing the result from a source Uri with tags.
 */
package camera

import android.net.Uri
import app.media.gallery.Session
import app.media.VideoDetails
import java.io.File
import java.util.Stack

interface RecordingSession {
    fun getOutputFile(): File
    fun getChunks(): Stack<Session>
    fun getCurrentChunk(): Session
    fun hasEnoughSpace(totalDurationMs: Long, speed: Float = 1f): Boolean
    fun setMaxDuration(duration: Long)
    fun setListener(listener: VideoDetails)
    fun finalizeRecording(sourceUri: Uri, clipTags: List<String>, realPipUsed: Boolean)
    fun getRecordedDuration(): Long?
    /**
     * Clears the session and deletes its recordings; true when every file went.
     */
    fun clearAll(): Boolean
}
