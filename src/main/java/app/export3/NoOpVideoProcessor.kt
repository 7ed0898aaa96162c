/*
 * ExportedVideoHandler that ignores each exported video and returns without suspending.
 */
package app.export3

import com.fenriro.sdk.export.data.ExportedVideo

class NoOpVideoProcessor : ExportedVideoHandler {
    override suspend fun handleExportedVideo(video: ExportedVideo) {
    }
}
