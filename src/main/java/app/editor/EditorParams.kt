package app.editor

import android.net.Uri
import app.media2.ViewMode
import com.fenriro.sdk.core.Rotation

/**
 * The clips of the editor or trimmer entry of a session, and the trimmer's transitions by name.
 */
data class EditorParams(
    val sources: List<SourceParams>,
    val transitions: List<String>
) {
    data class SourceParams(
        val uri: Uri,
        val from: Long,
        val to: Long,
        val duration: Long,
        val rotation: Rotation,
        val type: ViewMode,
        val pipApplied: Boolean
    )
}
