package app.export3

import app.export4.VideoInfo

/**
 * Pairs an outcome, success or failure, with the video it concerns.
 */
internal data class ExportResultData(
    val result: Result<Any?>,
    val info: VideoInfo
)
