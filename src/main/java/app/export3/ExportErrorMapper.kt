/*
 * Sorts export failures into ExportError categories by exception type, and defaults to UNKNOWN.
 */
package app.export3

import android.media.MediaCodec
import app.audio.decode.FFmpegException
import java.io.IOException

internal class ExportErrorMapper : ErrorMapper {

    override fun map(t: Throwable): ExportError = when {
        t is MediaCodec.CodecException -> ExportError.CODEC_ERROR
        // Branches are tried in order, so codec errors match first. Any IOException, including the
        // kotlin.io file exceptions, lands in this branch.
        t is SecurityException || t is NoSuchFileException || t is FileAlreadyExistsException || t is AccessDeniedException || t is IOException -> {
            ExportError.EXPORT_RESULT_ERROR
        }
        t is FFmpegException -> ExportError.FFMPEG_ERROR
        else -> ExportError.UNKNOWN
    }
}
