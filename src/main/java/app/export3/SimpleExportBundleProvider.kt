/*
 * Produces a Bundle asynchronously that holds the given input under "export_input" and null under
 * "export_output". The list of video info is not used.
 */
package app.export3

import android.os.Bundle
import android.os.Parcelable
import androidx.core.os.bundleOf
import app.export4.VideoInfo
import app.render.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class SimpleExportBundleProvider : ExportStarter {
    private val scope = CoroutineScope(AppDispatchers.defaultDispatcher)
    override fun start(inputData: Parcelable?, videosInfo: List<VideoInfo>): Deferred<Bundle> {
        // The bundle is built on the default dispatcher, and callers await the Deferred to receive
        // it.
        return scope.async {
            bundleOf(
                "export_input" to inputData,
                "export_output" to null
            )
        }
    }
}
