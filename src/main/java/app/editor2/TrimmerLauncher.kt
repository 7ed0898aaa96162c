/*
 * Declares how the trimmer is shown for a weakly held activity, given a request code and optional
 * earlier ranges.
 */
package app.editor2

import androidx.appcompat.app.AppCompatActivity
import com.fenriro.sdk.ve.domain.VideoRangeList
import java.lang.ref.WeakReference

interface TrimmerLauncher {

    fun showTrimmer(
        requestCode: Int,
        activity: WeakReference<AppCompatActivity?>,
        previousRanges: VideoRangeList?
    )
}
