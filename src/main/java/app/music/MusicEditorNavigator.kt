/*
 * Opens the music editor by replacing the fragment in the given container.
 */
package app.music

import androidx.appcompat.app.AppCompatActivity
import app.editor2.TrimmerLauncher
import app.extensions.replaceFragment
import app.music.editor.MusicEditorFragment
import com.fenriro.sdk.ve.domain.VideoRangeList
import java.lang.ref.WeakReference

class MusicEditorNavigator : TrimmerLauncher {
    override fun showTrimmer(containerId: Int, activityRef: WeakReference<AppCompatActivity?>, videoRanges: VideoRangeList?) {
        // Nothing happens if the activity has already been collected, and a null range list is
        // replaced by an empty one.
        activityRef.get()?.supportFragmentManager?.replaceFragment(
            MusicEditorFragment.newInstance(videoRanges ?: VideoRangeList(emptyList())),
            "MusicEditorFragment",
            containerId,
            true,
        )
    }
}
