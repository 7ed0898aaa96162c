/*
 * Categories of export failure, each carrying a message resource ID taken from ErrorMessages.
 */
package app.export3

import app.export2.ErrorMessages

enum class ExportError(val messageResId: Int) {
    PREVIEW_ERROR(ErrorMessages.previewError),
    EXPORT_RESULT_ERROR(ErrorMessages.exportResultError),
    CODEC_ERROR(ErrorMessages.codecError),
    /**
     * ExportErrorMapper falls back to this entry for any throwable it does not match.
     */
    UNKNOWN(ErrorMessages.unknownError),
    FFMPEG_ERROR(ErrorMessages.ffmpegError),
    INVALID_LICENSE(ErrorMessages.invalidLicense)
}
