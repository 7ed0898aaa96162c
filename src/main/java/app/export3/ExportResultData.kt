/*
 * Pairs one export's success-or-failure Result with its VideoInfo.
 */
package app.export3

import app.export4.VideoInfo
import com.fenriro.sdk.export.data.ExportedVideo

internal data class ExportResultData(
    val result: Result<ExportedVideo>,
    val info: VideoInfo
)
