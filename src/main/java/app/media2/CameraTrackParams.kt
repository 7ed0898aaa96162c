/*
 * Describes a local track by id, URI and title; the private consumed flag still takes part in
 * equality, hashing and toString.
 */
package app.media2

import android.net.Uri
import java.util.UUID

data class CameraTrackParams(
    val id: UUID,
    val localUri: Uri,
    val title: String,
    val artist: String? = null,
    private val consumed: Boolean = false
) {
    override fun toString(): String =
        "SerializableCameraTrackParams(id=$id, localUri=$localUri, title=$title, artist=$artist, consumed=$consumed)"
}
