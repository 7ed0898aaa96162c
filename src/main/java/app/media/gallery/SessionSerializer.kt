/*
 * Stores and reads back a duration, camera track parameters and effect lists tied to a track URI.
 * setSession accepts null, and clear is available to reset the state.
 */
package app.media.gallery

import android.net.Uri
import app.media2.CameraTrackParams

interface SessionSerializer {

    fun getDuration(): Long?
    fun setDuration(duration: Long)

    fun getSession(): CameraTrackParams?
    fun setSession(params: CameraTrackParams?)

    fun clear()

    fun deserializeCameraEffects(withTypes: Boolean = true): List<String>

    fun saveTrackWithEffects(uri: Uri, effects: List<String>, withTypes: Boolean)

    fun saveTrackUri(uri: Uri)
}
