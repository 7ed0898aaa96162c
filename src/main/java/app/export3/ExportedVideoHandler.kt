/*
 * Declares a suspending callback that is handed an exported video.
 */
package app.export3

import com.fenriro.sdk.export.data.ExportedVideo

interface ExportedVideoHandler {
    suspend fun handleExportedVideo(video: ExportedVideo)
}
