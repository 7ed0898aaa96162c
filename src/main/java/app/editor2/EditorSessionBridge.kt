/*
 * Implements the session serializer by passing every call on to SessionJsonSerializer, always with
 * the file taken from the given EditorApi. Camera recordings are keyed by the last path segment of
 * their Uri. Calls with a Uri that has no last segment return without doing anything. The class
 * keeps no state of its own, so each read and write goes through the shared file.
 */
package app.editor2

import android.net.Uri
import app.media.gallery.SessionSerializer
import app.media2.CameraTrackParams
import app.media2.SerializableCameraRecording

class EditorSessionBridge(
    private val editorSessionHelper: EditorApi
) : SessionSerializer {

    /**
     * Removes the recording stored under this Uri's key rather than saving one.
     */
    override fun saveTrackUri(uri: Uri) {
        val key = uri.lastPathSegment ?: return
        SessionJsonSerializer.removeCameraRecording(editorSessionHelper.file, key)
    }

    override fun saveTrackWithEffects(uri: Uri, effects: List<String>, pipApplied: Boolean) {
        val key = uri.lastPathSegment ?: return
        // Replaces or adds the recording for the key, together with its effect strings and pip
        // flag.
        SessionJsonSerializer.setCameraRecording(
            editorSessionHelper.file,
            SerializableCameraRecording(key, effects, pipApplied)
        )
    }

    override fun getDuration(): Long? {
        return SessionJsonSerializer.getMaxCameraVideoDuration(editorSessionHelper.file)
    }

    override fun setDuration(duration: Long) {
        SessionJsonSerializer.setMaxCameraVideoDuration(editorSessionHelper.file, duration)
    }

    override fun getSession(): CameraTrackParams? {
        return SessionJsonSerializer.getCameraTrack(editorSessionHelper.file)
    }

    override fun deserializeCameraEffects(withTypes: Boolean): List<String> {
        val recordings = SessionJsonSerializer.getCameraRecordings(editorSessionHelper.file)
        return if (withTypes) {
            recordings
        } else {
            // Keeps only the text before the first colon, so "blur:3" becomes "blur". An entry
            // with no colon is returned unchanged.
            recordings.map { it.substringBefore(":") }
        }
    }

    override fun clear() {
        SessionJsonSerializer.clearCameraRecordings(editorSessionHelper.file)
    }

    override fun setSession(session: CameraTrackParams?) {
        SessionJsonSerializer.setCameraTrack(editorSessionHelper.file, session)
    }
}
